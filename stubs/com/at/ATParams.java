// Stand-in for the AT Internet (XiTi) analytics SDK, which cannot be had here: it logs what it is
// given with android.util.Log (tag MOZZO) and sends nothing.
package com.at;

import android.util.Log;

public class ATParams {

	private String page;

	public void setPage(String page) {
		this.page = page;
	}

	public void xt_sendTag() {
		Log.i("MOZZO", "ATParams.xt_sendTag page=" + page);
	}
}
