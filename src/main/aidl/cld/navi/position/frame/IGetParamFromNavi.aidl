package cld.navi.position.frame;

import cld.navi.position.frame.GpsDataParam;

interface IGetParamFromNavi {
	int getKuidFromNavi();
	GpsDataParam getRuidXYFromNavi();
	String getSessionFromNavi();
	int getDuidFromNavi();
}
