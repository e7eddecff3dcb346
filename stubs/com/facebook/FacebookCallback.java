// Stand-in for the Facebook SDK, a sign-in service that is not rebuilt: how a sign-in ends.
package com.facebook;

public interface FacebookCallback<RESULT> {
	void onSuccess(RESULT result);

	void onCancel();

	void onError(FacebookException error);
}
