/*
 * Base view model exposing two observable boolean flags, both set to false at creation.
 */
package com.veldazo.sdk.interaction.onboarding.base

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

open class BaseViewModel : ViewModel() {

    /**
     * Setting the value in apply means observers receive false instead of no initial callback.
     */
    val dataLoading = MutableLiveData<Boolean>().apply { value = false}

    val empty = MutableLiveData<Boolean>().apply { value = false}
}
