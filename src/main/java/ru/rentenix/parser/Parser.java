/*
 * Base of the JSON parsers. parse routes a payload to parseCollection or parseObject, and
 * subclasses report back through the shared ok flag and result object, which callers read
 * afterwards with isOk and getResult. getInstance picks the subclass from the request's path
 * template and HTTP method. parse resets neither field, so on a reused instance a value from an
 * earlier call survives unless the subclass overwrites it.
 */
package ru.rentenix.parser;

import org.json.JSONObject;

public abstract class Parser {
    protected boolean ok;
    /**
     * Holds a list after collection parsing in the list-building subclasses, or a single model
     * object otherwise. Callers cast it to the type they expect.
     */
    protected Object result;

    protected abstract void parseCollection(JSONObject object);
    protected abstract void parseObject(JSONObject object, boolean toCollection);

    /**
     * Matches the unformatted template exactly, %s placeholders included, so a template changed
     * where requests are built must change here too. Any DELETE, in any letter case, gets a
     * SimpleParser. "creditcard/" picks its parser by GET, POST or PUT, and other methods fall
     * through. An unmatched template returns null, and a null method throws for non-DELETE
     * requests.
     */
    public static Parser getInstance(String method, String requestType) {
        if (!"DELETE".equalsIgnoreCase(requestType)) {
            if (method.equals("?%s")) {
                return new PassengerParser();
            } else if (method.equals("create/")) {
                return new SimpleParser();
            } else if (method.equals("token/")) {
                return new PassengerParser();
            } else if (method.equals("devicetoken/")) {
                return new DeviceTokenParser();
            } else if (method.equals("push/?%s")) {
                return new SimpleParser();
            } else if (method.equals("order/%s/")) {
                return new OrderParser();
            } else if (method.equals("order/%s/orderstatus/%s")) {
                return new TravelTimeParser();
            } else if (method.equals("review/%s")) {
                return new ReviewParser();
            } else if (method.equals("feedback/%s")) {
                return new FeedbackParser();
            } else if (method.equals("promocode/")) {
                return new PromocodeParser();
            } else if (method.equals("bonusesrecord/")) {
                return new BonusesRecordParser();
            } else if (method.equals("favoriteaddress/%s/")) {
                return new FavouriteAddressParser();
            } else if (method.equals("rpc/?payload={\"method\": \"suggest\", \"params\": {\"query\": \"%s\", \"region\": %s}}")) {
                return new SuggestParser();
            } else if (method.equals("rpc/?payload={\"method\": \"geocode\", \"params\": {\"region\": %s, \"lat\": %s, \"lon\": %s, \"accuracy\": %s, \"n\": %s, \"best_address\": %s}}")) {
                return new SuggestParser();
            } else if (method.equals("rpc/")) {
                return new GeocodeByAddressParser();
            } else if (method.equals("rpc/order?payload={\"method\": \"info\", \"params\": {\"order_id\": %s, \"lat\": %s, \"lon\": %s, \"accuracy\": %s, \"timestamp\": %s }}")) {
                return new DriverPositionParser();
            } else if (method.equals("rpc/config?payload={\"method\": \"global_config\"}")) {
                return new GlobalConfigParser();
            } else if (method.equals("rpc/config?payload={\"method\": \"region_config\", \"params\": {\"region\": %s }}")) {
                return new RegionConfigParser();
            } else if (method.equals("rpc/order?payload={\"method\": \"preorder\", \"params\": %s }")) {
                return new PreorderParser();
            } else if (method.equals("address/%s")) {
                return new RecentAddressesParser();
            } else if (method.equals("often-used-addresses/")) {
                return new RecentAddressesParser();
            } else if (method.equals("creditcard/") && requestType.equalsIgnoreCase("GET")) {
                return new CreditCardParser();
            } else if (method.equals("creditcard/") && requestType.equalsIgnoreCase("POST")) {
                return new AddCreditCardParser();
            } else if (method.equals("creditcard/") && requestType.equalsIgnoreCase("PUT")) {
                return new SimpleParser();
            } else if (method.equals("rpc/order?payload={\"method\": \"payment_types\", \"params\": %s }")) {
                return new PaymentMethodParser();
            } else if (method.equals("taxistation/?region=%s")) {
                return new TaxistationParser();
            } else if (method.equals("")) {
                return new PassengerParser();
            }
        } else {
            return new SimpleParser();
        }
        return null;
    }

    public void parse(JSONObject object, boolean collection) {
        // An empty object sets ok true without calling the subclass, and result keeps whatever it
        // held before. A null object is passed on to the subclass.
        if (object != null && (object.toString().equals("{}") || object.toString().equals("[]"))) {
            setOk(true);
        } else {
            if (collection) {
                parseCollection(object);
            } else {
                parseObject(object, false);
            }
        }
    }

    public boolean isOk() {
        return ok;
    }

    public void setOk(boolean ok) {
        this.ok = ok;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }
}
