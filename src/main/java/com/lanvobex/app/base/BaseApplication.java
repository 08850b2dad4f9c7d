package com.lanvobex.app.base;

import com.lanvobex.widget.base.BasePowerWidgetApplication;

/** The Application's app layer: serves the custom system service names that the program asks for. */
public class BaseApplication extends BasePowerWidgetApplication {
}
