/*
 * Volley string request that sends uid and post_type. For save_profile, it also reads the edit
 * form's fields from the activity when Volley asks for the parameters. Headline and bio pass
 * through Helper.encodeText, and the other fields are sent as typed.
 */
package com.alrafen.sociabatt.view

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.alrafen.sociabatt.utilities.Helper
import com.alrafen.sociabatt.utilities.ImageUtil

import java.util.HashMap

class SaveProfileRequest(private val activity:EditUserProfileActivity,private val uid:Int,private val postType:String, method: Int, url: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener) :
    StringRequest(method, url, listener, errorListener) {

    override fun getParams(): MutableMap<String, String> {
        val hashMap = HashMap<String, String>()
        hashMap["uid"]=uid.toString()
        hashMap["post_type"]=postType
        if(postType== "save_profile"){
            hashMap["first_name"]=activity.etFirstName?.text.toString()
            hashMap["last_name"]=activity.etLastName?.text.toString()
            hashMap["title"]= Helper.encodeText(activity.etHeadline?.text.toString())
            hashMap["bio"]= Helper.encodeText(activity.etBio?.text.toString())
            hashMap["birthday"]=activity.txtBirthday?.text.toString()
            // The !! throws if etPhoneNumber is null. An invalid number is sent as the literal
            // text NULL, and a valid one in E.164 form.
            val isValidPhone: Boolean =activity.etPhoneNumber?.isValid!!
            if(!isValidPhone){
                hashMap["phone"]="NULL"
            }
            else{
                hashMap["phone"]=activity.etPhoneNumber!!.phoneNumberE164
            }
            // Calling toString on a null spinner or selection yields the text "null" rather than
            // failing; the same holds for the text fields above.
            hashMap["country"]=activity.spCountries?.selectedItem.toString()
            hashMap["gender"]=activity.spGender?.selectedItem.toString()
            hashMap["profile_email"]=activity.etEmail?.text.toString()
            hashMap["app_lang"]= activity.language!!
            hashMap["device_lang"]= Helper.getDeviceLanguage()
            // Only the string returned by ImageUtil.getFileName is sent here, and a null result
            // throws at the !!.
            if (activity.mCropImageUri != null) {
                val imagePath = ImageUtil.getFileName(activity.mCropImageUri!!,activity.applicationContext)
                hashMap["profile_image"] = imagePath!!
            }
        }
        return hashMap
    }
}
