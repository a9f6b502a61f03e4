package ru.rentenix.util;

import ru.rentenix.model.Address;

/**
 * The route point being chosen or edited: its address, the pickup details that go with it, and
 * its place in the route (position of size points). getInstance() is the point the order screen
 * waits for; screens work on a copy and write it back when the user confirms.
 */
public class AddressContainer {

    private static AddressContainer instance;

    private Address initialAddress;
    private Address address;
    private String comment;
    private String entrance;
    private String flight_number;
    private String meet_sign_text;
    private boolean isMeet_sign;
    private int position;
    private int size;
    private boolean confirmed;

    public static synchronized AddressContainer getInstance() {
        if (instance == null) {
            instance = new AddressContainer();
        }
        return instance;
    }

    public AddressContainer() {
    }

    /**
     * A new container with the same values, so edits to it leave this one unchanged. The
     * addresses themselves are shared.
     */
    public AddressContainer getCopy() {
        AddressContainer copy = new AddressContainer();
        copy.initialAddress = initialAddress;
        copy.address = address;
        copy.comment = comment;
        copy.entrance = entrance;
        copy.flight_number = flight_number;
        copy.meet_sign_text = meet_sign_text;
        copy.isMeet_sign = isMeet_sign;
        copy.position = position;
        copy.size = size;
        copy.confirmed = confirmed;
        return copy;
    }

    /**
     * Back to a new container's state.
     */
    public void clear() {
        initialAddress = null;
        address = null;
        comment = null;
        entrance = null;
        flight_number = null;
        meet_sign_text = null;
        isMeet_sign = false;
        position = 0;
        size = 0;
        confirmed = false;
    }

    /**
     * Starts choosing a point: the address it has now (null for an empty point) becomes both the
     * address the choice started from and the current address.
     */
    public void setInitialAddress(Address address) {
        this.initialAddress = address;
        this.address = address;
    }

    public Address getInitialAddress() {
        return initialAddress;
    }

    /**
     * The first point is where the passenger is picked up.
     */
    public boolean isFrom() {
        return position == 0;
    }

    /**
     * The last point of the route.
     */
    public boolean isTo() {
        return position == size - 1;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getEntrance() {
        return entrance;
    }

    public void setEntrance(String entrance) {
        this.entrance = entrance;
    }

    public String getFlight_number() {
        return flight_number;
    }

    public void setFlight_number(String flight_number) {
        this.flight_number = flight_number;
    }

    public String getMeet_sign_text() {
        return meet_sign_text;
    }

    public void setMeet_sign_text(String meet_sign_text) {
        this.meet_sign_text = meet_sign_text;
    }

    public boolean getIsMeet_sign() {
        return isMeet_sign;
    }

    public void setIsMeet_sign(boolean isMeet_sign) {
        this.isMeet_sign = isMeet_sign;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    /**
     * True once a screen has written a chosen address back (fillAddressContainer); reset when a
     * new choice starts.
     */
    public boolean isConfirmed() {
        return confirmed;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }
}
