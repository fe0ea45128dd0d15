/*
 * Adds no behaviour; it only names a state through the base constructor.
 */
package com.yahoo.platform.mobile.crt.service.Package;

public class RTPackageServiceStateLocal extends RTAbstractPackageServiceState {

	public RTPackageServiceStateLocal(RTPackageService service, String name) {
		super(service, name);
	}

}
