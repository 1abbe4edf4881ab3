/*
 * Declares no methods; SwipeBackActivity implements it as a type only.
 */
package com.welvetra.svoice.widgets.swipeback;

public interface SwipeBackHost {
}
