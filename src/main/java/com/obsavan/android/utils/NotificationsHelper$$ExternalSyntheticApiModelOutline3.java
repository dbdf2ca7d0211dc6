package com.obsavan.android.utils;
