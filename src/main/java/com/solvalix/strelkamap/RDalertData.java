package com.solvalix.strelkamap;

public class RDalertData {
	int level=0;//level of signal
	int range=0;//if !=0 then range is received, else eg no data
	boolean isEmptyPacket(){
		return range==0;
	}
}
