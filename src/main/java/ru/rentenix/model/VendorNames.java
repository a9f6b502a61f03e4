/*
 * Gson-read pair of vendor-specific file names, samsung and fly. Each one falls back to "rentenix"
 * when the JSON does not supply it.
 */
package ru.rentenix.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class VendorNames implements Serializable
{
   private static final long serialVersionUID = 5096272253136457457L;
   
   private final String DEFAULT_RENTENIX_FILE_NAME = "rentenix";
   
   /**
    * The default holds because Gson builds this class through its no-argument constructor, which
    * runs the field initialisers, and leaves fields whose keys are absent untouched.
    */
   @SerializedName("samsung")
   private String samsungFileName = DEFAULT_RENTENIX_FILE_NAME;
   
   @SerializedName("fly")
   private String flyFileName = DEFAULT_RENTENIX_FILE_NAME;

   public String getSamsungFileName()
   {
      return samsungFileName;
   }
   
   public String getFlyFileName()
   {
      return flyFileName;
   }
}
