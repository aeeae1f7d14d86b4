package com.syberen.smartcall.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.RemoteViewsService;

import unnamed.AppUtils;
import unnamed.WidgetViewsFactory;

public class WidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        WidgetViewsFactory rmFactory = new WidgetViewsFactory(this.getApplicationContext(), intent);
        AppUtils.logDebug("smartcall-x", "rmFactory:"+rmFactory);
        return rmFactory;
    }

}
