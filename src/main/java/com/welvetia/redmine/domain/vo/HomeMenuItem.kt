package com.welvetia.redmine.domain.vo

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/** An entry of the home menu: its title and icon, as resource ids. */
data class HomeMenuItem(@StringRes val title: Int, @DrawableRes val icon: Int)
