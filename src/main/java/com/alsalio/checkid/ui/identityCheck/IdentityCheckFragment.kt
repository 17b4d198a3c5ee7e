package com.alsalio.checkid.ui.identityCheck

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.alsalio.checkid.R

/**
 * Base of the identity-check screens: inflates the shared layout, whose optional views start
 * hidden. Each screen fills and shows what it uses in onActivityCreated.
 */
abstract class IdentityCheckFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_identity_check, container, false)
}
