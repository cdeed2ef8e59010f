package com.evrizo.mobile.android;
