/*
 * Gson-mapped description of one payment method. The nested enum links each of three type names to
 * a selector drawable resource.
 */
package ru.rentenix.model;

import com.google.gson.annotations.SerializedName;

import ru.rentenix.R;

public class PaymentTypes
{
   @SerializedName("name")
   public String name;

   @SerializedName("title")
   public String title;
   
   @SerializedName("subtitle")
   public String subTitle;
   
   @SerializedName("type")
   public String type;

   /**
    * Constant names are lowercase, so TYPES.valueOf matches only "cash", "bonuses" or "card"
    * exactly. Any other string makes valueOf throw IllegalArgumentException.
    */
   public static enum TYPES
   {
      cash(R.drawable.payment_method_cash_selector),
      bonuses(R.drawable.payment_method_bonus_selector),
      card(R.drawable.payment_method_card_selector);

      private final int drawableId;

      private TYPES(int drawableId)
      {
         this.drawableId = drawableId;
      }

      public int getDrawableId()
      {
         return drawableId;
      }
   }
}
