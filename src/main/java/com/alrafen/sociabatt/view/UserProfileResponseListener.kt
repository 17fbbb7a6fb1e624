/*
 * Turns the server's JSON reply for a user profile into the state and views of a
 * UserProfileActivity, acting as a Volley string listener. Every UI change is made directly on the
 * owning activity, held as outer. Two delayed tasks that swap the shimmer placeholder for the real
 * layout are posted before parsing, so they run even if parsing fails. The parsed settings go into
 * the shared UserProfileActivity.settingsMap and the built UserProfile goes into
 * outer.userProfile; later steps read both. The follow, block and own-profile checks decide which
 * buttons are shown before the text fields are filled.
 */
package com.alrafen.sociabatt.view

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import com.android.volley.Response
import com.facebook.drawee.generic.RoundingParams
import com.facebook.shimmer.ShimmerFrameLayout
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.model.UserProfile
import com.alrafen.sociabatt.preferences.DeleteAccountActivity
import com.alrafen.sociabatt.utilities.Helper
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Bound to one activity instance; every view lookup and navigation call goes through outer.
 */
class UserProfileResponseListener constructor(private val outer: UserProfileActivity) : Response.Listener<String> {
    /**
     * Read-only view of the owning activity for code that holds this listener.
     */
    val activity: UserProfileActivity get() = outer

    override fun onResponse(response: String) {

        // After SHIMMER_LOAD_TIME, clears the activity's shimmerLoading flag and shows the header,
        // footer and profile body in place of the shimmer frame.
        Handler().postDelayed({
            outer.shimmerLoading = false
            val shimmerFrameLayout = outer.findViewById<ShimmerFrameLayout>(R.id.shimmer_user_profile)
            val userProfileHeaderLayout = outer.findViewById<ConstraintLayout>(R.id.user_profile_header)
            val userProfileFooterLayout = outer.findViewById<ConstraintLayout>(R.id.footer_profile)
            val llLayout = outer.findViewById<LinearLayout>(R.id.ll_profile)
            userProfileFooterLayout.visibility = View.VISIBLE
            userProfileHeaderLayout.visibility = View.VISIBLE
            llLayout.visibility = View.VISIBLE
            shimmerFrameLayout.visibility = View.GONE
        }, AppConfig.SHIMMER_LOAD_TIME)
        // The loading placeholder of readUserProfile is swapped back for the refresh layout.
        Handler().postDelayed(ShimmerHideRunnable(this), AppConfig.SHIMMER_LOAD_TIME)

        // A missing key or malformed body throws JSONException, which stops the UI fill wherever
        // it happens to be; the shimmer tasks above are already queued and still run.
        try {
            val jObj = JSONObject(response)
            val error = jObj.getBoolean("error")
            // Check for error node in json
            if (!error) {
                val user = jObj.getJSONObject("user")
                // Each settings entry is a {name, value} object written into the shared map by
                // name, so a repeated name keeps its last value.
                val jsonArr: JSONArray = user.getJSONArray("settings")
                val jsonLen = jsonArr.length()
                for (i in 0 until jsonLen) {
                    val obj: JSONObject = jsonArr.getJSONObject(i)
                    UserProfileActivity.settingsMap[obj.getString("name")] = obj.getString("value")
                }

                var country: String?

                country = if (outer.languageD == "fr" && (outer.language == "dv" || outer.language == "lanDevice")) {
                    user.getString("country_fr")
                } else {
                    if (outer.languageD == "ar" && (outer.language == "dv" || outer.language == "lanDevice")) {
                        user.getString("country_ar")
                    } else {
                        if (outer.language == "fr") {
                            user.getString("country_fr")
                        } else {
                            if (outer.language == "ar") {
                                user.getString("country_ar")
                            } else {
                                user.getString("country")
                            }
                        }
                    }
                }

                // A localized country left empty by the server falls back to the default country
                // field.
                if (country == "")
                    country = user.getString("country")
                // avatar_link fills two constructor arguments; the profile also carries a copy of
                // the settings map read above.
                outer.userProfile = UserProfile(user.getString("id").toInt(), user.getString("uid"), user.getString("first_name")!!,
                        user.getString("last_name")!!, user.getString("username")!!, user.getString("title"), user.getString("bio")!!,
                        user.getString("avatar_link")!!, user.getString("avatar_link")!!, user.getString("birthday")!!, user.getString("gender")!!,
                        user.getString("phone")!!, user.getString("status").toInt(), user.getString("fbid"), user.getString("battles_count"),
                        user.getString("google_id"), user.getString("discord_id"), country!!, user.getString("fav_topics_count"),
                        user.getString("following_status"), user.getString("following_me_status"), user.getString("is_notify"),
                        user.getString("following_count"), user.getString("followers_count"),
                        user.getString("battle_win_perc"), user.getString("battle_loss_perc"),
                        user.getString("battle_draw_perc"), user.getString("top_supporter_count"), UserProfileActivity.settingsMap)

                // An isFollowingMe of "0" sends the viewer back to MainActivity with a
                // content-deleted toast.
                if (outer.userProfile!!.isFollowingMe == "0") {
                    val mainActivityIntent = Intent(outer, MainActivity::class.java)
                    outer.startActivity(mainActivityIntent)
                    outer.finish()
                    Helper.showToast(outer.applicationContext, outer.applicationContext.resources.getString(R.string.msg_content_deleted), Toast.LENGTH_LONG)
                }

                // Only matters for the signed-in user's own profile: status 3 opens
                // DeleteAccountActivity, and any other kick-out status logs out. The return then
                // skips the whole UI fill.
                if (Helper.kickUserOut(outer.userProfile?.status.toString())) {

                    if (outer.session!!.userId.toString() == outer.session!!.profileId || outer.session!!.userUid == outer.session!!.profileId) {
                        if (outer.userProfile?.status != null && outer.userProfile?.status == 3) {
                            val profileDeleteIntent = Intent(outer, DeleteAccountActivity::class.java)
                            outer.startActivity(profileDeleteIntent)
                            outer.finish()
                        } else {
                            Helper.logoutUser(outer.session!!, outer.db!!, outer, AppController.context)
                        }
                        return
                    }
                }

                //1 - accept , 2 - pending
                if (outer.userProfile!!.isFollowing == "1") {
                    // Accepted follow: the button turns into a grey bordered Unfollow, and
                    // isFriend is set for the message check below.
                    outer.btnFollow!!.setBackgroundResource(R.drawable.button_bordered)
                    outer.btnFollow!!.setTextColor(Color.parseColor("#c2c2c2"))
                    outer.btnFollow!!.text = outer.applicationContext.resources.getString(R.string.lbl_unfollow)
                    outer.btnFollow!!.visibility = View.VISIBLE
                    outer.isFriend = true
                } else
                    if (outer.userProfile!!.isFollowing == "0") {
                        // "0" is treated as the blocked state: Follow is hidden, Unblock is shown
                        // and the block UI is applied.
                        outer.btnFollow!!.visibility = View.INVISIBLE
                        outer.btnUnblock!!.visibility = View.VISIBLE
                        outer.updateUIOnBlock()
                        outer.isBlocked = true
                    } else if (outer.userProfile!!.isFollowing == "2") {
                        outer.btnFollow!!.setBackgroundResource(R.drawable.button_red)
                        outer.btnFollow!!.text = outer.applicationContext.resources.getString(R.string.lbl_requested)
                        outer.btnFollow!!.visibility = View.VISIBLE
                    } else {
                        // Any value other than "0", "1" or "2" falls through to a plain Follow
                        // button and clears isFriend.
                        outer.btnFollow!!.setBackgroundResource(R.drawable.button_primary)
                        outer.btnFollow!!.text = outer.applicationContext.resources.getString(R.string.lbl_follow)
                        outer.btnFollow!!.setTextColor(Color.parseColor("#ffffff"))
                        outer.isFriend = false
                        outer.btnFollow!!.visibility = View.VISIBLE
                    }

                // The profile is the viewer's own when its uid matches either the session uid or
                // the numeric session id as a string. In that case follow and unblock controls go
                // away; otherwise the Edit button does.
                if (outer.userProfile!!.uid == outer.session!!.userUid || outer.userProfile!!.uid == outer.session!!.userId.toString()) {
                    outer.linearFollow!!.visibility = View.GONE
                    outer.btnUnblock!!.visibility = View.GONE
                } else {
                    outer.btnEdit!!.visibility = View.GONE
                }

                // && binds tighter than ||, so messaging is hidden when the user is blocked, or
                // when they are not a friend and protect_chat is "1". A missing protect_chat key
                // compares as not equal, which leaves messaging visible for non-blocked users.
                if (!outer.isFriend && UserProfileActivity.settingsMap["protect_chat"].equals("1")
                        || outer.isBlocked) {
                    outer.btnMessage!!.visibility = View.GONE
                    outer.btnFollow!!.gravity = Gravity.CENTER
                } else {
                    outer.btnMessage!!.visibility = View.VISIBLE
                }

                outer.txtFullName?.text = String.format("%s %s", outer.userProfile!!.firstName, outer.userProfile!!.lastName)
                // Built from the full-name text set just before, so it must stay after that line.
                outer.txtApprovePhrase?.text = String.format("%s %s", outer.txtFullName?.text, outer.applicationContext.resources.getString(R.string.lbl_approve_phrase))

                // "2" in isFollowingMe shows the approve row; the null check allows layouts
                // without it.
                if (outer.userProfile!!.isFollowingMe == "2") {
                    if (outer.linearApprove != null) {
                        outer.linearApprove!!.visibility = View.VISIBLE
                    }
                }
                outer.userFirstName = outer.userProfile!!.firstName
                outer.txtHeadline?.text = outer.userProfile!!.title
                outer.txtBio?.text = outer.userProfile!!.bio

                if (outer.userProfile!!.country != "") {
                    outer.txtCountry?.text = outer.userProfile!!.country
                } else {
                    outer.txtCountry?.visibility = View.GONE
                }

                // Counts are parsed with toLong before formatting; only favTopicCount is guarded
                // against an empty string.
                outer.txtCountBattles?.text = Helper.formatLongNumber(outer.userProfile!!.battleCount.toLong())
                if (outer.userProfile!!.favTopicCount.isNotEmpty())
                    outer.txtCountfavTopics?.text = Helper.formatLongNumber(outer.userProfile!!.favTopicCount.toLong())
                outer.txtFollowingCount?.text = Helper.formatLongNumber(outer.userProfile!!.followingCount.toLong())
                outer.txtFollowersCount?.text = Helper.formatLongNumber(outer.userProfile!!.followersCount.toLong())
                (outer.application as AppController).userUid = outer.userProfile!!.uid

                // The server sends bare percentages; "%s%%" appends a literal percent sign, so
                // "45" shows as "45%".
                outer.txtWinPerc?.text = String.format("%s%%", outer.userProfile!!.battleWinPerc)
                outer.txtLossPerc?.text = String.format("%s%%", outer.userProfile!!.battleLossPerc)
                outer.txtDrawPerc?.text = String.format("%s%%", outer.userProfile!!.battleDrawPerc)


                // Both stored avatar names are set to the same value, taken from this profile.
                outer.session!!.oldUserImg = outer.userProfile!!.avatarName
                outer.session!!.oldEditProfileUserImg = outer.userProfile!!.avatarName
                outer.imgUrl = outer.userProfile!!.avatarUrl

                // Only the string "1" enables notifications; any other value maps to 0.
                outer.isNotify = if (outer.userProfile!!.isNotify == "1") 1 else 0

                // A default image is set first so the view is never empty; a non-empty avatar_link
                // then replaces it with a circular image loaded from imgUrl.
                outer.ivUserProfile?.setImageURI(Helper.getDefaultImage(""))
                if (user.getString("avatar_link") != "") {
                    val roundingParams = RoundingParams.fromCornersRadius(5f)
                    roundingParams.setRoundAsCircle(true)
                    outer.ivUserProfile?.hierarchy?.roundingParams = roundingParams
                    val uri = Uri.parse(outer.imgUrl)
                    outer.ivUserProfile?.setImageURI(uri)
                }

                // These sections are shown unconditionally once parsing reaches this point.
                outer.topSupportersLayout?.visibility = View.VISIBLE
                if (outer.userProfile!!.bio.isEmpty()) {
                    outer.txtBio?.visibility = View.GONE
                } else {
                    outer.txtBio?.visibility = View.VISIBLE
                }

                outer.myDebates?.visibility = View.VISIBLE
                outer.favTopicsLayout?.visibility = View.VISIBLE
                outer.winLoseLayout?.visibility = View.VISIBLE

                // The blocked-user message is prepared here even when the profile is not blocked,
                // ready for when updateUIOnBlock shows it.
                outer.txtBlockMessage?.text = String.format("%s %s %s", outer.userProfile!!.firstName, outer.userProfile!!.lastName, outer.applicationContext.resources.getString(R.string.msg_blocked_user))

            } else {
                // Block user if user is deleted or blocked
                if (Helper.kickUserOut(outer.session!!.userStatus)) {
                    Helper.logoutUser(outer.session!!, outer.db!!, outer, AppController.context)
                } else {
                    val mainActivityIntent = Intent(outer, MainActivity::class.java)
                    outer.startActivity(mainActivityIntent)
                    outer.finish()
                    Helper.showToast(outer.applicationContext, outer.resources.getText(R.string.msg_content_deleted), Toast.LENGTH_LONG)
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
}
