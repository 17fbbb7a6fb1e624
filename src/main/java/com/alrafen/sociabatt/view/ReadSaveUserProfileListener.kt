/*
 * Handles the server's JSON reply to a profile read or save, with the branch chosen by postType.
 * For "read_profile" it fills the edit form from the user object, stores the country and avatar in
 * the session and starts the country task. For "save_profile" it updates the session, starts the
 * image upload and the chat update, returns the edited fields to the caller and finishes the
 * activity. A server error shows a toast, and a JSONException (including any missing key) shows a
 * generic error toast. On both the success and failure paths, the progress view is hidden after
 * AppConfig.SHIMMER_LOAD_TIME.
 */
package com.alrafen.sociabatt.view

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.widget.Toast
import com.android.volley.Response
import com.facebook.drawee.generic.RoundingParams
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.utilities.Helper
import org.json.JSONException
import org.json.JSONObject

class ReadSaveUserProfileListener(val activity: EditUserProfileActivity,
                                  private val postType: String)
    : Response.Listener<String> {

    override fun onResponse(response: String) {

        try {
            // JSON Object

            val jObj = JSONObject(response)

            // Parsing the json response
            val error = jObj.getBoolean("error")

            // The hide is posted only after "error" parses; a malformed reply goes to the catch
            // block instead, which posts the same runnable.
            Handler().postDelayed(HideProgressRunnable(this), AppConfig.SHIMMER_LOAD_TIME)

            // Checking for error node in json
            if (!error) {

                // postType must match exactly; any value other than the two known ones does
                // nothing on a successful reply.
                if (postType == "read_profile") {
                    val user = jObj.getJSONObject("user")

                    activity.etFirstName?.setText(Helper.decodeText(user.getString("first_name")))
                    activity.etLastName?.setText(Helper.decodeText(user.getString("last_name")))
                    activity.etUsername?.setText(user.getString("username"))

                    activity.oldEmail = user.getString("email")
                    activity.etEmail?.setText(user.getString("email"))

                    activity.etHeadline?.setText(Helper.decodeText(Helper.decodeText(user.getString("title"))))

                    activity.etBio?.setText(Helper.decodeText(user.getString("bio")))

                    // When the server sends an empty birthday, a fixed placeholder date is shown
                    // instead.
                    if (user.getString("birthday") != "") {
                        activity.txtBirthday?.text = user.getString("birthday")
                    } else {
                        activity.txtBirthday?.text = "Jan 01, 1910"
                    }

                    // The phone is set only when its text contains no "NULL"; otherwise the field
                    // keeps whatever it already held.
                    if (!user.getString("phone").contains("NULL")) {
                        activity.etPhoneNumber?.setPhoneNumber(user.getString("phone"))
                    }

                    Helper.populateSpinnerStaticData(activity.resources.getStringArray(R.array.gender_array).toMutableList(),
                            activity.spGender, user.getString("gender"))

                    var strCountry = user.getString("country")

                    // languageD is consulted only when language is "dv" or "lanDevice". For
                    // example, languageD "fr" with language "dv" gives country_fr. Language "ar"
                    // with any languageD gives country_ar. Language "en" falls through to country.
                    strCountry = when {
                        (activity.languageD == "fr" && (activity.language == "dv" || activity.language == "lanDevice")) -> {
                            user.getString("country_fr")
                        }

                        (activity.languageD == "ar" && (activity.language == "dv" || activity.language == "lanDevice")) -> {
                            user.getString("country_ar")
                        }

                        (activity.language == "fr") -> {
                            user.getString("country_fr")
                        }

                        (activity.language == "ar") -> {
                            user.getString("country_ar")
                        }

                        else -> {
                            user.getString("country")
                        }
                    }

                    // Fall back to the default country name when no translation is available
                    if (strCountry == "") {
                        strCountry = user.getString("country")
                    }

                    activity.session!!.setCountry(strCountry)
                    activity.getAllCountries().execute()

                    activity.session!!.setOldEditProfileUserImg(user.getString("avatar_link"))

                    val roundingParams = RoundingParams.fromCornersRadius(5f)
                    roundingParams.setRoundAsCircle(true)
                    activity.ivUserProfile?.hierarchy?.setRoundingParams(roundingParams)

                    // The default image is set first, so an empty avatar_link still leaves a
                    // picture in the view.
                    var mImageUri = Helper.getDefaultImage("")
                    activity.ivUserProfile?.setImageURI(mImageUri)

                    if (user.getString("avatar_link") != "") {
                        // Example: id "12", user uid "ab" and avatar_link "p.jpg" give
                        // AppConfig.URL_PATH_USER + "12_ab/12_p.jpg".
                        mImageUri = Uri.parse(AppConfig.URL_PATH_USER + user.getString("id")
                                + "_" + activity.session!!.getUserUid() + "/"
                                + user.getString("id") + "_" + user.getString("avatar_link"))

                        activity.ivUserProfile?.setImageURI(mImageUri)
                    }
                }

                if (postType == "save_profile") {
                    Helper.showToast(activity.applicationContext,
                            activity.resources.getString(R.string.msg_profile_saved), Toast.LENGTH_LONG)

                    val user = jObj.getJSONObject("user")

                    // The session image is cleared first. It is set again only when the server
                    // returns a non-empty avatar_img, which is also the only case that starts
                    // uploadImage.
                    activity.session!!.setUserImg("")
                    activity.session!!.setFullName(activity.etFirstName?.text.toString() + " " + activity.etLastName?.text)

                    if (user.getString("avatar_img") != "") {
                        activity.session!!.setUserImg(user.getString("avatar_img"))
                        activity.session!!.setOldEditProfileUserImg(user.getString("avatar_img"))

                        activity.uploadImage()
                    }

                    activity.UpdateUserInChatFirestore()

                    // Preparing an intent
                    val intent = Intent()
                    // The cropped image URI is added only when one is held; the other extras are
                    // always added.
                    if (activity.mCropImageUri != null) {
                        intent.putExtra("mCropImageUri", activity.mCropImageUri.toString())
                    }
                    activity.session!!.setUserEmail(activity.etEmail?.text.toString())
                    intent.putExtra("headline", activity.etHeadline?.text.toString())
                    intent.putExtra("fullName", activity.etFirstName?.text.toString() + " " + activity.etLastName?.text.toString())
                    intent.putExtra("location", activity.spCountries?.selectedItem.toString())
                    intent.putExtra("bio", activity.etBio?.text.toString())

                    // The caller receives these extras with RESULT_OK once the activity finishes.
                    activity.setResult(Activity.RESULT_OK, intent)
                    activity.finish()
                }
            } else {
                // Error occurred. Get the error message
                val errorMsg = if (jObj.getString("msg") == "phone_number_exist") {
                    activity.applicationContext.resources.getString(R.string.msg_phone_number_exist)
                } else {
                    activity.applicationContext.resources.getString(R.string.msg_error_occurred)
                }

                Helper.showToast(activity.applicationContext, errorMsg, Toast.LENGTH_LONG)
            }
        } catch (e: JSONException) {
            // JSON error
            e.printStackTrace()
            // The progress view is hidden here too, so a bad reply does not leave it showing.
            Handler().postDelayed(HideProgressRunnable(this), AppConfig.SHIMMER_LOAD_TIME)
            Helper.showToast(activity.applicationContext,
                    activity.applicationContext.resources.getString(R.string.msg_error_occurred), Toast.LENGTH_LONG)
        }
    }
}
