/*
 * Address kinds; Address.isPOI counts all but address and street as points of interest.
 */
package ru.rentenix.model;

public enum AddressType {
    address,
    street,
    city,
    airport,
    railway,
    cafe,
    cinema,
    theatre,
    shop,
    poi
}
