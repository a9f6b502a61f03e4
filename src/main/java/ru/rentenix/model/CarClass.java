/*
 * Adds no members to OrderOption and serves only as a separately named OrderOption type.
 */
package ru.rentenix.model;

public class CarClass extends OrderOption{
}
