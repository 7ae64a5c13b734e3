package com.service;

import java.security.AlgorithmParameters;
import java.security.NoSuchAlgorithmException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * Parameters of the named elliptic curves.
 */
public class ECParameterSpecSupport {

	private ECParameterSpecSupport() {
	}

	public static ECParameterSpec getEcParameterSpec(String curveName) throws NoSuchAlgorithmException, InvalidParameterSpecException {
		AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
		parameters.init(new ECGenParameterSpec(curveName));
		return parameters.getParameterSpec(ECParameterSpec.class);
	}
}
