/*
 * Contract for objects that carry a readable and writable int identifier.
 */
package ru.rentenix.bean.base;

public interface IHaveIntId {

    int getId();

    void setId(int id);

}
