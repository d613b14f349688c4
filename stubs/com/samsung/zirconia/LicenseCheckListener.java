// Stand-in for com.samsung.zirconia.LicenseCheckListener (Samsung Apps licence client): the result of a licence check.
package com.samsung.zirconia;

public interface LicenseCheckListener {
	void licenseCheckedAsValid();

	void licenseCheckedAsInvalid();
}
