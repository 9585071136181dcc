/*
 * Handles one downloaded forecast icon for a ConditionsManager, identified by its slot index. A
 * non-null bitmap becomes a drawable in dayIcons; slot 0 can also refresh the current-conditions
 * display, and slots within the forecast list trigger a forecast update broadcast for that index.
 * HTTP errors and failures are only logged.
 */
package app.core;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import model.ConfigDictionary;
import results.ResultCallback;

public final class WeatherIconCallback extends ResultCallback
{
    public final ConditionsManager conditions;
    public final int index;

    public WeatherIconCallback(ConditionsManager conditions, int index)
    {
        this.conditions = conditions;
        this.index = index;
    }

    @Override
    public void onStatusError(int status)
    {
        Log.e("ConditionsManager", String.format("HTTP error: status %d", status));
    }

    @Override
    public void onFailure(Exception e)
    {
        e.printStackTrace();
    }

    @Override
    public void onSuccess(Object result)
    {
        if (result != null)
        {
            // A null result is ignored, so the slot keeps whatever drawable it held before.
            conditions.dayIcons[index] = new BitmapDrawable(ResortApp.appContext.getResources(), (Bitmap)result);

            if (index == 0)
            {
                // Slot 0 also feeds the current conditions, but only when the weatherIcon display
                // entry takes its icon from "forecastIcon".
                ConfigDictionary data = (ConfigDictionary)conditions.displayValues.get("weatherIcon");

                if (data.getString("sourceKey").equals("forecastIcon"))
                {
                    ResortApp.broadcastAction(ConditionsManager.conditionsUpdatedAction);
                }
            }

            // Guards against icons for days no longer in the list; index 5 with 5 items sends no
            // broadcast.
            if (index < conditions.forecastList.items.size())
            {
                ResortApp.broadcastWithExtras(ConditionsManager.forecastUpdatedAction, index, null);
            }
        }
    }
}
