package cld.navi.position.frame;

parcelable GpsDataParam;
