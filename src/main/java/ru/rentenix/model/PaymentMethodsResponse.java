/*
 * Gson target for the payment-methods reply: the list of available types plus the name of the
 * default type.
 */
package ru.rentenix.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PaymentMethodsResponse
{
   public List<PaymentTypes> types;

   @SerializedName("default_type")
   public String defaultType;
}
