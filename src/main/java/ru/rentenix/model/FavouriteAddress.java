/*
 * Extends Address with the data of a saved favourite: a favourite id plus a title, comment and
 * entrance number that Gson maps to the JSON keys title, comment and entrance_no. The inherited
 * location fields come from the copying constructor or grabAddressData, and getAddressCopy turns
 * the object back into a plain Address. Two org.json forms are produced: encodeId refers to the
 * address by its id, and encode embeds the full address.
 */
package ru.rentenix.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.annotations.SerializedName;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class FavouriteAddress extends Address {

	private static final long serialVersionUID = -8885069347012063958L;
	/**
	 * Zero means the favourite has no id yet; equals then ignores the id and compares niceAddress
	 * instead.
	 */
	private long favouriteId;
	@SerializedName("title")
	private String favouriteTitle;
	@SerializedName("comment")
	private String comment;
	@SerializedName("entrance_no")
	private String entrance_no;
	
	public FavouriteAddress(){
		
	}
	
	/**
	 * The base fields are filled by the Address constructor; the three favourite values are stored
	 * as given, without checks.
	 */
	public FavouriteAddress(Address address, String favourite_title, String comment, String entrance_no){
		super(address, true);
		this.favouriteTitle = favourite_title;
		this.comment = comment;
		this.entrance_no = entrance_no;
	}
	
	public long getFavouriteId() {
		return favouriteId;
	}
	public void setFavouriteId(long id) {
		this.favouriteId = id;
	}
	public String getFavouriteTitle() {
		return favouriteTitle;
	}
	public void setFavouriteTitle(String title) {
		this.favouriteTitle = title;
	}
	public String getComment() {
		return comment;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}
	public void setEntrance_no(String entrance_no){
		this.entrance_no = entrance_no;
	}

	public String getEntrance_no(){
		return entrance_no;
	}
	
	/**
	 * Builds a new Address from the inherited fields only, so favouriteId, favouriteTitle, comment
	 * and entrance_no are lost; the copy's title is the inherited title, not favouriteTitle.
	 */
	public Address getAddressCopy()
	{
		Address address = new Address();
		address.setAddress(this.address);
		address.setTitle(this.title);
		address.setBuilding(this.building);
		address.setCity(this.city);
		address.setDistance(this.distance);
		address.setCityType(this.cityType);
		address.setHouse(this.house);
		address.setHouseTitle(this.houseTitle);
		address.setHousing(this.housing);
		address.setId(this.id);
		address.setLatitude(this.latitude);
		address.setLongitude(this.longitude);
		address.setNiceAddress(this.niceAddress);
		address.setOutOfCity(this.outOfCity);
		address.setRegion(this.region);
		address.setStreet(this.street);
		address.setStreetType(this.streetType);
		address.setType(this.type);
		return address;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		FavouriteAddress that = (FavouriteAddress) o;
		// Equal when both share a non-zero favourite id, or when this niceAddress is non-null and
		// equals the other's; two favourites with id 0 are therefore compared by niceAddress
		// alone.
		return (favouriteId != 0 && favouriteId == that.favouriteId) || (getNiceAddress() != null && getNiceAddress().equals(that.getNiceAddress()));
	}

	@Override
	public int hashCode() {
		return getNiceAddress() != null ? getNiceAddress().hashCode() : 0;
	}
	
	/**
	 * Short form in which address holds only the base id, e.g. title, comment, entrance_no and
	 * address 42; a JSONException is only printed, and the keys put so far are still returned.
	 */
	public String encodeId(){
		JSONObject json = new JSONObject();
		try {
			json.put("title", this.getFavouriteTitle());
			json.put("comment", this.getComment());
			json.put("entrance_no", this.getEntrance_no());
			json.put("address", this.getId());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
	
	public String encode(){
		
		JSONObject json = new JSONObject();
		try {
			json.put("title", this.getFavouriteTitle());
			json.put("comment", this.getComment());
			json.put("entrance_no", this.getEntrance_no());
			JSONObject addressJson = new JSONObject();
			addressJson.put("region", this.getRegion());
			addressJson.put("city", this.getCity());
			addressJson.put("city_type", this.getCityType());
			addressJson.put("street", this.getStreet());
			addressJson.put("street_type", this.getStreetType());
			addressJson.put("house_no", this.getHouse());
			addressJson.put("house_str", this.getBuilding());
			addressJson.put("house_korp", this.getHousing());
			addressJson.put("address_type", this.getType());
			// Coordinates are sent only when at least one is non-zero, so (0.0, 0.0) counts as no
			// position and the lat and lon keys are left out.
			if (this.getLatitude() != 0.0d || this.getLongitude() != 0.0d) {
				addressJson.put("lat", this.getLatitude());
				addressJson.put("lon", this.getLongitude());
			}
			json.put("address", addressJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return json.toString();
		
	}
	
    /**
     * Appends name=value to a query string, adding '&' only when the query is not empty; null
     * values and blank strings add nothing. Strings are trimmed and URL-encoded as UTF-8, Booleans
     * become True or False, and other values use their string form.
     */
    private static void append(StringBuilder query, String name,
    		Object value)
    {
        if (value != null)
        {
        	if(value instanceof String && ((String)value).trim().length() == 0){
        		return;
        	}
        	
            if (query.length() != 0)
            {
                query.append('&');
            }

            query.append(name);
            query.append('=');
            if(value instanceof String){
            	try {
					query.append(URLEncoder.encode(((String)value).trim().replace("+","%20"), "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
            } else if(value instanceof Boolean)
            {
                	query.append(((Boolean)value) ? "True" : "False");
            } else {
	            query.append(value);
            }
        }     
    }
	
	/**
	 * Copies the location fields of the given Address into this object and keeps the favourite
	 * fields; a null argument changes nothing, and distance and outOfCity keep their current
	 * values.
	 */
	public void grabAddressData(Address address) {
		if(address != null){
			this.id = address.getId();
			this.title = address.title;
			this.region = address.region;
			this.address = address.address;
			this.niceAddress = address.niceAddress;
			this.latitude = address.latitude;
			this.longitude = address.longitude;
			this.type = address.type;
			this.street = address.street;
			this.streetType = address.streetType;
			this.house = address.house;
			this.city = address.city;
			this.cityType = address.cityType;
			this.building = address.building;
			this.housing = address.housing;
			this.houseTitle = address.houseTitle;
		}
	}
	
	/**
	 * Gson writes this type as just its numeric id; src must be a FavouriteAddress, or the cast
	 * throws.
	 */
	@Override
	public JsonElement serialize(Address src, Type typeOfSrc,
			JsonSerializationContext context) {
		return new JsonPrimitive(((FavouriteAddress)src).getId());
	}
	
}
