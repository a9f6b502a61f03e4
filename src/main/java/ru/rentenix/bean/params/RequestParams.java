/*
 * Lets a request describe its own content type and raw body bytes.
 */
package ru.rentenix.bean.params;

public interface RequestParams {

    String representContentType();

    byte[] representBody();

}
