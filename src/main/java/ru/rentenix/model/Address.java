/*
 * Holds one address, either read from server JSON through the Gson field names or assembled
 * locally, identified by a nonzero server id or, with id 0, by its parts. ADDRESS_SERIALIZER sends
 * the id alone when present and the parts otherwise. getNiceAddress composes the display text,
 * prefixing the city only when it differs from Api's current region. getTitle, equals and hashCode
 * all build on that text, so their results depend on the current region and app resources. Types
 * other than address and street count as points of interest, whose text is taken as stored.
 */
package ru.rentenix.model;

import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.lang.reflect.Type;

import ru.rentenix.R;
import ru.rentenix.app.RentenixApplication;
import ru.rentenix.server.Api;

public class Address implements Serializable, JsonSerializer<Address> {
    private static final long serialVersionUID = 1L;
    public static final String EXTRA_TYPE = "type";
    /**
     * Example: id 42 serializes to the number 42; with id 0 an object of parts is written, and
     * getType must then be non-null because its name is read. Coordinates are added only if one of
     * them is nonzero, so 0,0 counts as unknown; title and the full address are never sent.
     */
    public static final JsonSerializer<Address> ADDRESS_SERIALIZER = new JsonSerializer<Address>() {
        @Override
        public JsonElement serialize(Address src, Type typeOfSrc, JsonSerializationContext context) {
            if (src.getId() != 0) {
                return new JsonPrimitive(src.getId());
            } else {
                final JsonObject object = new JsonObject();
                object.addProperty("region", src.getRegion());
                object.addProperty("city", src.getCity());
                object.addProperty("city_type", src.getCityType());
                object.addProperty("street", src.getStreet());
                object.addProperty("street_type", src.getStreetType());
                object.addProperty("house_no", src.getHouse());
                object.addProperty("house_str", src.getBuilding());
                object.addProperty("house_korp", src.getHousing());
                object.addProperty("address_type", src.getType().name());
                if (src.getLatitude() != 0 || src.getLongitude() != 0) {
                    object.addProperty("lat", src.getLatitude());
                    object.addProperty("lon", src.getLongitude());
                }
                return object;
            }
        }
    };
    /**
     * When true, getNiceAddress returns the stored niceAddress as is, without composing it from
     * parts.
     */
    private boolean isSuggest = false;

    @SerializedName("full_address") protected String address;

    @SerializedName("address_type") protected AddressType type;
    @SerializedName("city") protected String city;
    @SerializedName("city_type") protected String cityType;
    @SerializedName("street") protected String street;
    @SerializedName("street_type") protected String streetType;
    @SerializedName("house_no") protected String house;
    @SerializedName("house_str") protected String building;
    @SerializedName("house_korp") protected String housing;

    protected String niceAddress;
    protected String houseTitle;

    @SerializedName("title") protected String title;
    @SerializedName("region") protected long region;
    @SerializedName("lon") protected double longitude;
    @SerializedName("lat") protected double latitude;

    protected boolean outOfCity;

    /**
     * Zero means no server record; the serializer, isFilled and equals all treat it as absent.
     */
    protected long id;
    protected double distance;

    public Address() {
    }

    /**
     * Copies every field except isSuggest, outOfCity and distance, which keep their defaults. The
     * id is copied only when asked or when the source is a point of interest, so a plain address
     * copied with false is serialized by its parts. A null source yields an empty address.
     */
    public Address(Address newAddress, boolean isCopyId) {
        if (newAddress != null) {
            if (isCopyId || newAddress.isPOI()) this.id = newAddress.id;

            this.title = newAddress.title;
            this.region = newAddress.region;
            this.address = newAddress.address;
            this.niceAddress = newAddress.niceAddress;
            this.latitude = newAddress.latitude;
            this.longitude = newAddress.longitude;

            this.type = newAddress.type;
            this.street = newAddress.street;
            this.streetType = newAddress.streetType;
            this.house = newAddress.house;
            this.city = newAddress.city;
            this.cityType = newAddress.cityType;
            this.building = newAddress.building;
            this.housing = newAddress.housing;
            this.houseTitle = newAddress.houseTitle;
        }
    }

    /**
     * Leaves id, region, title and coordinates at zero or null.
     */
    public Address(String address, AddressType type, String street, String streetType, String house, String city,
            String housing, String building, String niceAddress, String houseTitle) {
        this.houseTitle = houseTitle;
        this.address = address;
        this.niceAddress = niceAddress;
        this.type = type;
        this.street = street;
        this.streetType = streetType;
        this.house = house;
        this.city = city;
        this.housing = housing;
        this.building = building;
    }

    public void setIsSuggest(boolean isSuggest) {
        this.isSuggest = isSuggest;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public long getRegion() {
        return region;
    }

    public void setRegion(long region) {
        this.region = region;
    }

    public boolean isEmptyTitle() {
        return TextUtils.isEmpty(this.title);
    }

    /**
     * An explicit title wins; otherwise it is the nice address with every occurrence of the city
     * type removed, then trimmed. Example: city type "g." and nice address "g. Tver, Lenina" give
     * "Tver, Lenina".
     */
    public String getTitle() {
        String niceAddr = (TextUtils.isEmpty(getNiceAddress())) || (TextUtils.isEmpty(getCityType()))
                ? getNiceAddress()
                : getNiceAddress().replace(getCityType(), "").trim();

        return !TextUtils.isEmpty(title)
                ? title
                : niceAddr;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public AddressType getType() {
        return type;
    }

    public void setType(AddressType type) {
        this.type = type;
    }

    /**
     * Suggestions return the stored text, and points of interest prefer niceAddress over the full
     * address; any other type is rebuilt from its parts on each call. Example: city Tver while the
     * current region is another town, street Lenina, street type ul., house 5 and housing 2 give
     * "Tver, Lenina ul., 5, " followed by the housing prefix and 2.
     */
    public String getNiceAddress() {
        if (isSuggest) {
            return niceAddress;
        }
        if (isPOI()) {
            return TextUtils.isEmpty(niceAddress)
                    ? address
                    : niceAddress;
        } else {
            final StringBuilder stringBuilder = new StringBuilder();
            try {
                //town check
                final String address_town = Api.getInstance().getCurrentRegion().getFields().getTitle();
                final String address_town_localized = Api.getInstance().getCurrentRegion().getFields().getTitleLocalized();
                if (!address_town.equals(city) && !address_town_localized.equals(city)) {
                    stringBuilder.append(city)
                            .append(", ");
                }
            } catch (NullPointerException npe) {

            }

            stringBuilder.append(street);
            if ((!TextUtils.isEmpty(streetType))) {
                stringBuilder.append(" ")
                        .append(streetType);
            }
            if (!TextUtils.isEmpty(house)) {
                stringBuilder.append(", ")
                        .append(house);
            }
            // Housing and building are prefixed with localized labels from the app resources, so
            // RentenixApplication must already be initialized.
            if (!TextUtils.isEmpty(housing)) {
                stringBuilder.append(", ")
                        .append(RentenixApplication.getInstance().getString(R.string.address_pref_housing))
                        .append(housing);
            }
            if (!TextUtils.isEmpty(building)) {
                stringBuilder.append(", ")
                        .append(RentenixApplication.getInstance().getString(R.string.address_pref_building))
                        .append(building);
            }
            return stringBuilder.toString();
        }
    }

    /**
     * A shorter form: no city or street type, parts joined by spaces, and isSuggest is not
     * consulted.
     */
    public String getNiceAddressTitle() {
        if (isPOI()) {
            return TextUtils.isEmpty(niceAddress)
                    ? address
                    : niceAddress;
        }
        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(street);
        if (!TextUtils.isEmpty(house)) {
            stringBuilder.append(" ")
                    .append(house);
        }
        if (!TextUtils.isEmpty(housing)) {
            stringBuilder.append(" ")
                    .append(RentenixApplication.getInstance().getString(R.string.address_pref_housing))
                    .append(housing);
        }
        if (!TextUtils.isEmpty(building)) {
            stringBuilder.append(" ")
                    .append(RentenixApplication.getInstance().getString(R.string.address_pref_building))
                    .append(building);
        }
        return stringBuilder.toString();
    }

    public void setNiceAddress(String niceAddress) {
        this.niceAddress = niceAddress;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCityType() {
        return cityType;
    }

    public void setCityType(String cityType) {
        this.cityType = cityType;
    }

    public String getHouse() {
        return house;
    }

    public void setHouse(String house) {
        this.house = house;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getStreetType() {
        return streetType;
    }

    public void setStreetType(String streetType) {
        this.streetType = streetType;
    }

    public String getBuilding() {
        return building;
    }

    public void setBuilding(String building) {
        this.building = building;
    }

    public String getHousing() {
        return housing;
    }

    public void setHousing(String housing) {
        this.housing = housing;
    }

    public String getHouseTitle() {
        return houseTitle;
    }

    public void setHouseTitle(String houseTitle) {
        this.houseTitle = houseTitle;
    }

    public boolean isOutOfCity() {
        return outOfCity;
    }

    public void setOutOfCity(boolean outOfCity) {
        this.outOfCity = outOfCity;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    /**
     * && binds tighter than ||, so a nonzero id alone suffices; otherwise region, city, street and
     * house must all be set.
     */
    public boolean isFilled() {
        return id != 0 || region != 0 && !TextUtils.isEmpty(city) && !TextUtils.isEmpty(street) && !TextUtils.isEmpty(house);
    }

    /**
     * A null type is not a point of interest; city and every other kind besides address and street
     * are.
     */
    public boolean isPOI() {
        return type != null && !type.equals(AddressType.address) && !type.equals(AddressType.street);
    }

    public boolean isAirAndTrain () {
        return type != null && (type.equals(AddressType.airport) || type.equals(AddressType.railway));
    }

    /**
     * Equal when both share the same nonzero id or have equal nice addresses; since the nice
     * address is composed against the current region, the result for id-0 addresses can change
     * when that region changes.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || !(o instanceof Address))
            return false;

        final Address address1 = (Address) o;

        return (id != 0 && id == address1.id) || (getNiceAddress() != null && getNiceAddress().equals(address1.getNiceAddress()));
    }

    @Override
    public int hashCode() {
        // Only the nice address, so addresses that equals matches by it hash alike.
        return getNiceAddress() != null ? getNiceAddress().hashCode() : 0;
    }

    /**
     * Delegates to the static serializer with src, so this instance's own fields are not used.
     */
    @Override
    public JsonElement serialize(Address src, Type typeOfSrc, JsonSerializationContext context) {
        return ADDRESS_SERIALIZER.serialize(src, typeOfSrc, context);
    }

}
