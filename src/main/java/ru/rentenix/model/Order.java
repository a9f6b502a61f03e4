/*
 * Holds one taxi order on the client: its route as an ordered waypoint list, ride options, status,
 * driver and car details, and display strings filled in by other code. Fields marked with
 * @Expose/@SerializedName carry the wire names used when the order is turned into or read from
 * JSON by Gson. Constructors take the default pickup time and region from the Api singleton, so
 * Api must be usable before an Order is built. Validation methods (isValidAddress, isFilled,
 * isHasAdjacentAddresses, isCorrentTime) read the waypoints and time. clone makes a deep copy
 * through Java serialization, and equality depends only on id.
 */
package ru.rentenix.model;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import ru.rentenix.R;
import ru.rentenix.app.RentenixApplication;
import ru.rentenix.screen.OrderScreen;
import ru.rentenix.server.Api;
import ru.rentenix.util.Pair;
import ru.rentenix.util.Utils;

public class Order implements Serializable, Cloneable {
    /**
     * The tag is the simple name of OrderScreen, not of Order, so log lines from this class appear
     * under the screen's tag.
     */
    public static final String TAG = OrderScreen.class.getSimpleName();

    private static final long serialVersionUID = 1L;
    /**
     * Lower bound used by isValidAddress: a route needs at least this many non-null waypoints.
     */
    private static final int MIN_ADDRESS_COUNT = 1;
    /**
     * Default, in minutes, for minOrderTime; isCorrentTime requires the pickup to be at least this
     * far ahead of now.
     */
    public static final int MINIMUM_ORDER_TIME = 30;

    private List<Pair<String, Integer>> checkList;
    protected String taxistationTitle;
    protected String currency;
    private String registration_number;
    @Expose
    @SerializedName("clearing")
    private boolean clearing;
    private String driver_license_number;
    private String driver_name;
    private String driver_mobile;
    private int color;
    private String colorName;
    private int duration;
    private float taxiRating;
    private String reviewText;
    private int price;
    private int expected_price;
    @SerializedName("delivery_time")
    private long deliveryTime;
    private double distance;
    private String brand;
    private long id;
    @Expose
    @SerializedName("car_classes_ids")
    private ArrayList<Integer> carClasses = new ArrayList<Integer>();
    private String currentStatusDisplay;
    @Expose
    @SerializedName("when")
    private long when;
    private boolean correntTime;
    /**
     * Per-order lead time in minutes read by isCorrentTime; can be changed through
     * setMinOrderTime.
     */
    private int minOrderTime = MINIMUM_ORDER_TIME; // minimum order time in minutes
    @Expose
    @SerializedName("current_status")
    private Status current_status;
    private long status_updated;
    private boolean demo;
    /**
     * Transient, so Java serialization skips it and a copy made by clone has a null body.
     */
    private transient List<LatLng> body;
    /**
     * Volatile so that a write from one thread is seen by reads on another without locking; each
     * flag is only set and read whole.
     */
    private volatile boolean isFirstHistorical;
    private volatile boolean isFirstActual;

    private long travelTime;

    private long created_at;
    private boolean canBeBonused;
    private int bonusCount;
    private boolean hidden;

    @Expose
    @SerializedName("contact_phone")
    private String contact_phone;
    
    @Expose
    @SerializedName("child_seat")
    private boolean child_seat;
    
    @Expose
    @SerializedName("child_seat_type")
    private int child_seat_type;
    
    @Expose
    @SerializedName("meet_sign")
    private boolean meet_sign;
    
    @Expose
    @SerializedName("meet_sign_text")
    private String meet_sign_text;
    
    @Expose
    @SerializedName("conditioner")
    private boolean conditioner;
    
    @Expose
    @SerializedName("long_length")
    private boolean long_length;
    
    @Expose
    @SerializedName("no_smoke")
    private boolean no_smoke;
    
    @Expose
    @SerializedName("flight_number")
    private String flight_number;
    
    @Expose
    @SerializedName("city")
    private long region;
    
    @Expose
    @SerializedName("from_comment")
    private String from_comment;

    @Expose
    @SerializedName("waypoint_addresses")
    private List<Address> waypoints = new ArrayList<>();
    @Expose
    @SerializedName("urgent")
    private boolean urgent;
    @Expose
    @SerializedName("from_address_entrance_no")
    private String entrance; 

    private Pair<String, String> humanizedFare;
    protected String humanizedUpdated;
    protected String humanizedWhen;
    protected String passenger;
    protected String humanizedMobile;
    protected String humanizedWhenDistance;
    protected String humanizedExactTime;
    protected int bonusesCharged;
    /**
     * Transient like body, so clone returns it as null.
     */
    protected transient List<LatLng> driverRoute;
    protected double driverDistance;
    protected double driverDuration;
    
    @Expose
    @SerializedName("device_sms")
    private boolean deviceSms;

    public Order() {
        // Api's getMinOrderTime value is stored as the pickup timestamp; isCorrentTime later
        // compares it with the clock in milliseconds.
        setWhen(Api.getInstance().getMinOrderTime());
        setRegion(Api.getInstance().getRegionId());
        // Every order built through this constructor, including through the other two, starts with
        // car class 10 selected.
        carClasses.add(10);
        // Entrance and pickup comment start as empty strings, not null.
        setEntrance("");
        setFrom_comment("");
    	Log.d(TAG, "New order created in constructor #1. when = " + this.when);
    }

    public Order(final long id, final Status status, final long orderTime, final int estimatedCost, final List<Address> waypoints) {
        // Runs the default setup first, then overrides id, status, time and price.
        // setWaypoint_addresses copies the given addresses into this order's own list rather than
        // keeping the caller's list.
        this();
        setId(id);
        setCurrent_status(status);
        setWhen(orderTime);
        setPrice(estimatedCost);
        setWaypoint_addresses(waypoints);
        setRegion(Api.getInstance().getRegionId());
    	Log.d(TAG, "New order created in constructor #2. when = " + this.when);
    }

    public Order(boolean isBlank) {
    	this();
        // A non-blank order gets two null slots, pickup and destination, so isValidAddress returns
        // false until both are set through setFrom_address or setTo_address.
        if(!isBlank){
            // Add empty from/to address slots to order
        	waypoints.add(null);
        	waypoints.add(null);
        }
    	Log.d(TAG, "New order created in constructor #3. when = " + this.when);
    }

    private String getAddressTitle(final Address address) {
        // A matching favourite's user-given title is preferred over the address's own title.
        final FavouriteAddress fa = Api.getInstance().getFavouriteAddress(address, false);
        return fa != null ? fa.getFavouriteTitle() : address.getTitle();
    }

    public String getRouteDescription() {
        if (isValidAddress()) {
            // Uses only the first and last waypoints; intermediate stops are left out. With a
            // single waypoint the same title appears on both sides of the arrow.
            return getAddressTitle(waypoints.get(0)) + " → " + getAddressTitle(waypoints.get(waypoints.size() - 1));
        } else {
            return "";
        }
    }
    
    public boolean hasLimitations() {
    	return no_smoke || conditioner || child_seat || long_length;
    }

    /**
     * The null check runs first; an empty list passes the loop and then fails the size check,
     * since 0 is below MIN_ADDRESS_COUNT.
     */
    public boolean isValidAddress() {
        for (final Address a : waypoints) {
            if (a == null) {
                return false;
            }
        }

        if (waypoints.size() < MIN_ADDRESS_COUNT) {
            return false;
        }

        return true;
    }

    /**
     * Asks each waypoint whether its own details are complete. An empty list returns true.
     */
    public boolean isFilled() {
        for (Address a : waypoints) {
            if(!a.isFilled()){
                return false;
            }
        }
        return true;
    }

    /**
     * Only neighbours are compared with Address.equals: [A, B, B] returns true at i = 1, while [A,
     * B, A] returns false. An empty or one-element list skips the loop and returns false. The
     * inner size check always holds within the loop bound.
     */
    public boolean isHasAdjacentAddresses() {
        for (int i =0;i<waypoints.size()-1;i++){
            if(waypoints.size()>(i+1)) {
                if(waypoints.get(i).equals(waypoints.get(i + 1))){
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isCorrentTime() {
        // At first, we make calc of minimum order time.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, minOrderTime);
        calendar.setTimeZone(TimeZone.getDefault());
        long timeInMillis = calendar.getTimeInMillis();
        if (this.when < timeInMillis) {
            return false;
        }
        return true;
    }

    public String getTimeString(final long when) {
        // Joins the day label from getDay, the localized "at" string and the clock time from
        // Utils.formatTime.
        return getDay(when) + RentenixApplication.getInstance().getResources().getString(R.string.at) + Utils.formatTime(when);
    }

    public String getTimeString() {
        return getTimeString(this.when);
    }
    
	public String getDay(final long when){
		// Picks the label in order: today, then tomorrow (isTomorrow), else a formatted date. Both
		// checks use the device's default time zone.
		if(DateUtils.isToday(when)) return RentenixApplication.getInstance().getString(R.string.today);
		else if(isTomorrow(when)) return RentenixApplication.getInstance().getString(R.string.tomorrow);
		else return Utils.formatDate(when);
	}

    public String getTimeArriveString() {
        // Rebuilds the full string and keeps the part after its first space. With no space, the
        // whole string is returned.
        int n = getTimeString().indexOf(" ");
        return getTimeString().substring(n != -1 ? n + 1 : 0);
    }

    public String getDateArriveString() {
        // Keeps the part before the first space of the same string. With no space, the whole
        // string is returned.
        int n = getTimeString().indexOf(" ");
        return getTimeString().substring(0, n != -1 ? n : getTimeString().length());
    }

    /**
     * Copies route and ride options into another order for reuse. It does not copy the id, status,
     * price or driver fields. The pickup time is reset to Api's current minimum instead of copied.
     */
    public void copyTo(final Order other) {
    	other.setClearing(clearing);
        other.setRegion(this.region);
        // body and carClasses are passed by reference, so both orders share the same list objects
        // after the call.
        other.setBody(this.body);
        other.setBrand(this.brand);
        other.setColor(this.color);
        other.setFrom_comment(this.from_comment);
        other.setColorName(this.colorName);
        other.setCanBeBonused(this.canBeBonused);
        other.setCarClasses(this.carClasses);
        other.setChild_seat_type(this.child_seat_type);
        other.setChildSeat(this.child_seat);
        other.setConditioner(this.conditioner);
        other.setEntrance(this.entrance);
        other.setFlightNumber(this.flight_number);
        // Waypoints are then replaced by setWaypoint_addresses, which clears other's list and adds
        // every element of this order's list.
        other.setFrom_address(getFrom_address());
        other.setLongLength(this.long_length);
        other.setNoSmoke(this.no_smoke);
        other.setWaypoint_addresses(this.waypoints);
        other.setUrgent(this.urgent);
        other.setTaxistationTitle(taxistationTitle);
        other.setWhen(Api.getInstance().getMinOrderTime());
    }
    
    public boolean isFinished() {
        // A null status counts as not finished.
        return current_status!=null?current_status.isFinished():false;
    }

    public boolean isCompleted() {
        // Only Completed matches; Paid is also a finished status but returns false here.
        return current_status!=null && Status.Completed.equals(current_status);
    }

    public boolean isWorking() {
        // A null status counts as not active.
        return current_status!=null?current_status.isActive():false;
    }
    
    /**
     * Takes the other order's waypoint list by reference, so later edits to either order's
     * waypoints are seen by both.
     */
    public void grabData(Order other) {
        this.waypoints = other.waypoints;
        this.demo = other.demo;
        this.entrance = other.entrance;
    }

    public boolean isCancellable() {
        // Parsed as (!isFinished() && status != null) ? status.isCancellable() : false, so a null
        // status gives false without a NullPointerException.
        return !isFinished() && current_status!=null?current_status.isCancellable():false;
    }

    public List<LatLng> getBody() {
        return body;
    }

    public void setBody(final List<LatLng> body) {
        this.body = body;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public ArrayList<Integer> getCar_classes() {
        return carClasses;
    }

    public void setCarClasses(ArrayList<Integer> classes) {
        this.carClasses = classes;
    }

    public void addCarClass(int classId) {
        if(carClasses == null) carClasses = new ArrayList<>();
        // Adds a class id only once; a repeat call leaves the list unchanged.
        if(!carClasses.contains(classId)) carClasses.add(classId);
    }

    public void removeCarClass(int classId) {
        if(carClasses == null) carClasses = new ArrayList<>();
        // Integer.valueOf makes List.remove match by value; remove(int) would instead treat
        // classId as a position.
        if(carClasses.contains(classId)) carClasses.remove(Integer.valueOf(classId));
    }

    public boolean isChildSeat() {
        return child_seat;
    }

    public void setChildSeat(boolean child_seat) {
        this.child_seat = child_seat;
    }

    public long getRegion() {
        return region;
    }

    public void setRegion(long region) {
        this.region = region;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public String getColorName() {
        return colorName;
    }

    public void setColorName(String colorName) {
        this.colorName = colorName;
    }

    public boolean isConditioner() {
        return conditioner;
    }

    public void setConditioner(boolean conditioner) {
        this.conditioner = conditioner;
    }

    public Status getCurrent_status() {
        return current_status;
    }

    public void setCurrent_status(Status current_status) {
        this.current_status = current_status;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public String getDriver_mobile() {
        return driver_mobile;
    }

    public void setDriver_mobile(String driver_mobile) {
        this.driver_mobile = driver_mobile;
    }

    public String getDriver_name() {
        return driver_name;
    }

    public void setDriver_name(String driver_name) {
        this.driver_name = driver_name;
    }

    public void setDriverLicense(String licenseNumber) {
        this.driver_license_number = licenseNumber;
    }

    public String getDriverLicense() {
        return this.driver_license_number;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getExpected_price() {
        return expected_price;
    }

    public void setExpected_price(int expected_price) {
        this.expected_price = expected_price;
    }

    public String getFlight_number() {
        return flight_number;
    }

    public void setFlightNumber(String flight_number) {
        this.flight_number = flight_number;
    }
    
    public Address getFrom_address() {
        // Returns null when the route is empty instead of throwing.
        return waypoints.size()>0?waypoints.get(0):null;
    }

    public void setFrom_address(final Address address) {
        // An empty route gets the address appended; otherwise slot 0 is overwritten and the other
        // waypoints stay as they are.
        if(waypoints.size() == 0) {
            waypoints.add(address);
        }
        else waypoints.set(0, address);
    }

    public String getFrom_comment() {
        return from_comment;
    }

    public void setFrom_comment(String from_comment) {
        this.from_comment = from_comment;
    }
    
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean isFirstActual() {
		return isFirstActual;
	}

	public void setFirstActual(boolean isFirstActual) {
		this.isFirstActual = isFirstActual;
	}
    
    public boolean isFirstHistorical() {
		return isFirstHistorical;
	}

	public void setFirstHistorical(boolean isFirstHistorical) {
		this.isFirstHistorical = isFirstHistorical;
	}

	public boolean isLongLength() {
        return long_length;
    }

    public void setLongLength(boolean long_length) {
        this.long_length = long_length;
    }
    
    public boolean isMeetSign() {
        return meet_sign;
    }

    public void setMeetSign(boolean meet_sign) {
        this.meet_sign = meet_sign;
    }
    
    public String getMeet_sign_text() {
        return meet_sign_text;
    }

    public void setMeetSignText(String meet_sign_text) {
        this.meet_sign_text = meet_sign_text;
    }
    

    public boolean isNoSmoke() {
        return no_smoke;
    }

    public void setNoSmoke(boolean no_smoke) {
        this.no_smoke = no_smoke;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public String getRegistration_number() {
        return registration_number;
    }

    public void setRegistration_number(String registration_number) {
        this.registration_number = registration_number;
    }

    public long getStatus_updated() {
        return status_updated;
    }

    public void setStatus_updated(long status_updated) {
        this.status_updated = status_updated;
    }

    public Address getToAddress() {
        // Last waypoint, or null when the route is empty; with one waypoint this is the pickup.
        return !waypoints.isEmpty()?waypoints.get(waypoints.size()-1):null;
    }

    /**
     * Returns the live list, so callers' changes alter this order directly.
     */
    public List<Address> getWaypoint_addresses() {
        return waypoints;
    }

    public void setWaypoint_addresses(final List<Address> addresses) {
        // Keeps this order's own list object and refills it, so references obtained earlier from
        // getWaypoint_addresses stay valid.
        this.waypoints.clear();
        this.waypoints.addAll(addresses);
    }
    
    public void addTo_address(final Address to_address){
    	waypoints.add(to_address);
    }
    
    /**
     * Pads with null slots up to position before setting it. Example: with one waypoint and
     * position 3, nulls are added at 1, 2 and 3, then slot 3 is set, leaving 1 and 2 null.
     */
    public void setTo_address(final Address to_address, int position){
    	for(int i = waypoints.size(); i <= position; i++){
    		waypoints.add(null);
    	}
    	waypoints.set(position, to_address);
    }

    public void setCheckList(List<Pair<String, Integer>> checkList){
        this.checkList = checkList;
    }
    
    public List<Pair<String, Integer>> getCheckList(){
        return this.checkList;
    }

    public long getTravelTime() {
        return travelTime;
    }

    public void setTravelTime(final long time) {
        this.travelTime = time;
    }
    
    public long getWhen() {
        return when;
    }

    /**
     * Pickup time in epoch milliseconds, the unit isCorrentTime and getDay compare against.
     */
    public void setWhen(long when) {
        this.when = when;
    }

    public long getCreated_at() {
        return created_at;
    }

    public void setCreated_at(long created_at) {
        this.created_at = created_at;
    }

    public String getEntrance() {
        return entrance;
    }

    public void setEntrance(String entrance) {
        this.entrance = entrance;
    }
    
    public int getChildSeatType() {
        return child_seat_type;
    }

    public void setChild_seat_type(int child_seat_type) {
        this.child_seat_type = child_seat_type;
    }

	public boolean isDemo() {
		return demo;
	}

	public void setDemo(boolean demo) {
		this.demo = demo;
	}
	
	public boolean getCabBeBonused() {
		return canBeBonused;
	}

	public void setCanBeBonused(boolean canBeBonused) {
		this.canBeBonused = canBeBonused;
	}
	
	public boolean getClearing() {
		return clearing;
	}
	
	public void setClearing(boolean clearing) {
		this.clearing = clearing;
	}
	
	public int getBonusCount() {
		return bonusCount;
	}

	public void setBonusCount(int bonusCount) {
		this.bonusCount = bonusCount;
	}
	
	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}
	
	public void setContact_phone(String contact_phone) {
		this.contact_phone = contact_phone;
	}

	public String getContact_phone() {
		return contact_phone;
	}
	
	public void setTaxiRating(float taxiRating) {
		this.taxiRating = taxiRating;
	}

	public float getTaxiRating() {
		return taxiRating;
	}

	public void setReviewText(String reviewText) {
		this.reviewText = reviewText;
	}

	public String getReviewText() {
		return reviewText;
	}

	public void setUrgent(boolean urgent) {
		this.urgent = urgent;
	}

	public boolean getUrgent() {
		return urgent;
	}

    public void setHumanizedFare(Pair<String, String> humanizedFare) {
        this.humanizedFare = humanizedFare;
    }

    public Pair<String, String> getHumanizedFare() {
        return humanizedFare;
    }

    // Deep copy through Java serialization
    @Override
    public Order clone() {

        ObjectOutputStream oos = null;
        ObjectInputStream ois = null;

        // Writing and reading back the whole object graph yields fresh copies of the waypoints,
        // lists and other non-transient fields. Every object reachable through non-transient
        // fields must be Serializable, or writeObject fails.
        try {
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(bos);
            oos.writeObject(this);
            oos.flush();

            final ByteArrayInputStream bin = new ByteArrayInputStream(bos.toByteArray());
            ois = new ObjectInputStream(bin);

            return (Order) ois.readObject();
        } catch (final Exception e) {
            // Any failure, such as NotSerializableException or ClassNotFoundException, is rethrown
            // unchecked, so callers need no try block.
            throw new RuntimeException(e);
        } finally {
            // Both streams are closed in finally; a close error is only logged, because by then
            // the copy has already been read or an exception is already on its way out.
            if (oos != null) {
                try {
                    oos.close();
                } catch (final IOException e) {
                    Log.e("inru", e.getMessage(), e);
                }
            }

            if (ois != null) {
                try {
                    ois.close();
                } catch (final IOException e) {
                    Log.e("inru", e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Seconds left before the order expires: Api's expire time is multiplied by 60, and the
     * seconds elapsed since status_updated (milliseconds) are subtracted. Example: an expire time
     * of 10 and a status updated 90 s ago give 600 − 90 = 510. The result becomes negative once
     * the time has passed.
     */
    public int getCurrentProgress() {
        return (int)(Api.getInstance().getOrderExpireTime()*60 - ((System.currentTimeMillis() - getStatus_updated())/1000));
    }

    public int getBonusesCharged() {
        return bonusesCharged;
    }

    public void setBonusesCharged(int bonusesCharged) {
        this.bonusesCharged = bonusesCharged;
    }

    public String getPassenger() {
        return passenger;
    }

    public void setPassenger(String passenger) {
        this.passenger = passenger;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getTaxistationTitle() {
        return taxistationTitle;
    }

    public void setTaxistationTitle(String taxistationTitle) {
        this.taxistationTitle = taxistationTitle;
    }

    public String getHumanizedUpdated() {
        return humanizedUpdated;
    }

    public void setHumanizedUpdated(String humanizedUpdated) {
        this.humanizedUpdated = humanizedUpdated;
    }

    public String getHumanizedWhen() {
        return humanizedWhen;
    }

    public void setHumanizedWhen(String humanizedWhen) {
        this.humanizedWhen = humanizedWhen;
    }

    public String getHumanizedMobile() {
        return humanizedMobile;
    }

    public void setHumanizedMobile(String humanizedMobile) {
        this.humanizedMobile = humanizedMobile;
    }

    public String getHumanizedWhenDistance() {
        return humanizedWhenDistance;
    }

    public void setHumanizedWhenDistance(String humanizedWhenDistance) {
        this.humanizedWhenDistance = humanizedWhenDistance;
    }

    public String getHumanizedExactTime() {
        return humanizedExactTime;
    }

    public void setHumanizedExactTime(String humanizedExactTime) {
        this.humanizedExactTime = humanizedExactTime;
    }

    private boolean isTomorrow(long when) {
        // Moves one day forward from now and records that day's year, month and day of year, then
        // compares them with the fields of when. This handles year ends: on 31 December, tomorrow
        // is day 1 of the next year.
        Calendar today = Calendar.getInstance();
        today.add(Calendar.DAY_OF_YEAR, +1);
        int tomorrowYear = today.get(Calendar.YEAR);
        int tomorrowMonth = today.get(Calendar.MONTH);
        int tomorrowDate = today.get(Calendar.DAY_OF_YEAR);

        today.setTimeInMillis(when);
        return tomorrowYear == today.get(Calendar.YEAR) && tomorrowMonth == today.get(Calendar.MONTH) &&
                tomorrowDate == today.get(Calendar.DAY_OF_YEAR);
    }

    public CharSequence getTripStatusForCheck(Context ctx){
        // clearing selects the bonus wording; otherwise the cash wording is used. getPaymentMethod
        // follows the same rule with its own strings.
        return clearing?ctx.getString(R.string.paid_bonus):ctx.getString(R.string.paid_cash);
    }
    
    public String getPaymentMethod(Context ctx){
    	return clearing?ctx.getString(R.string.payment_method_bonus):ctx.getString(R.string.payment_method_cash);
    }

    public double getDriverDistance() {
        return driverDistance;
    }

    public void setDriverDistance(double driverDistance) {
        this.driverDistance = driverDistance;
    }

    public double getDriverDuration() {
        return driverDuration;
    }

    public void setDriverDuration(double driverDuration) {
        this.driverDuration = driverDuration;
    }

    public List<LatLng> getDriverRoute() {
        return driverRoute;
    }

    public void setDriverRoute(List<LatLng> driverRoute) {
        this.driverRoute = driverRoute;
    }

    public void setCurrentStatusDisplay(String currentStatusDisplay) {
        this.currentStatusDisplay = currentStatusDisplay;
    }

    public String getStatusDescription() {
        // Returns an empty string instead of null so callers can show it directly.
        return currentStatusDisplay!=null? currentStatusDisplay:"";
    }
    
    public boolean getDeviceSms() {
    	return deviceSms;
    }
    
    public void setDeviceSms(boolean deviceSms) {
    	this.deviceSms = deviceSms;
    }

    public void setMinOrderTime(int minOrderTime) {
        this.minOrderTime = minOrderTime;
    }

    public int getMinOrderTime() {
        return minOrderTime;
    }

    public long getDeliveryTime() {
        return deliveryTime;
    }

	/**
	 * Equality uses only id, so two unsaved orders that both have id 0 count as equal regardless
	 * of their other fields.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if(!(o instanceof Order)){
			return false;
		}
		Order order = (Order)o;
		return id  == order.id;
	}

	/**
	 * Folds the 64-bit id into an int with the same formula as Long.hashCode, keeping it
	 * consistent with equals.
	 */
	@Override
	public int hashCode() {
		return (int) (id ^ (id >>> 32));
	}
    
    public void setDeliveryTime(long deliveryTime) {
        this.deliveryTime = deliveryTime;
    }

    /**
     * Order lifecycle states. The constructor arguments are (description string resource, active,
     * finished, cancellable). Only Preview through CabWaitingForPassenger are cancellable, and
     * WaitForCarAssigment through Paid are active. Completed and Paid share the same description
     * resource.
     */
    public static enum Status {
        Preview(R.string.order_preview, false, false, true),

        Published(R.string.order_published, false, false, true),

        WaitForCarAssigment(R.string.order_wait_for_car_assignment, true, false, true),

        CarOnTheWayToPassenger(R.string.order_car_on_the_way_to_passenger, true, false, true),

        CabWaitingForPassenger(R.string.order_cab_waiting_for_passenger, true, false, true),

        PassengerInCab(R.string.order_passenger_in_cab, true, false, false),

        Completed(R.string.order_completed, true, true, false),

        Paid(R.string.order_completed, true, true, false),

        CanceledByUser(R.string.order_canceled_by_user, false, true, false),

        CanceledByTaxistation(R.string.order_canceled_by_taxi_station, false, true, false),

        Expired(R.string.order_expired, false, true, false);


        /**
         * String resource id for the state's label.
         */
        private final int description;
        private final boolean finished;
        private final boolean active;
        private boolean cancellable;

        /**
         * Parameters come in the order active, finished, cancellable, which differs from the field
         * declaration order above, so new constants must follow this signature.
         */
        private Status(final int description, final boolean active, final boolean finished, final boolean cancellable) {
            this.description = description;
            this.active = active;
            this.finished = finished;
            this.cancellable = cancellable;
        }

        public boolean isActive() {
            return active;
        }

        public boolean isFinished() {
            return finished;
        }

        public boolean isCancellable() {
            return cancellable;
        }
    }
}
