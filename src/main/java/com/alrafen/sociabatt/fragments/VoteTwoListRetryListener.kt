package com.alrafen.sociabatt.fragments

import android.view.View

internal class VoteTwoListRetryListener(val listener:VoteTwoListErrorListener,val errorMsg:String?): View.OnClickListener {

    override fun onClick(v: View)
    {
        // Retry always reloads page 0, whichever page failed.
        listener.fragment.loadVoteTwoList(0)
    }
}
