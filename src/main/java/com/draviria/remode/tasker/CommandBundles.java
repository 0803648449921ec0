/*
 * Builds and checks the plug-in bundle that holds a TvCommand ordinal and optional text data.
 */
package com.draviria.remode.tasker;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

public final class CommandBundles {

    public static Bundle createBundle(Context context, TvCommand command, String commandData) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.draviria.remode.extra.COMMAND_ID", command.ordinal());
        // Empty or null data is left out, so a channel bundle built with empty text later fails
        // hasCommand.
        if (!TextUtils.isEmpty(commandData)) {
            bundle.putString("com.draviria.remode.extra.COMMAND_DATA", commandData);
        }
        return bundle;
    }

    public static boolean hasCommand(Bundle bundle) {
        boolean result = false;
        if (bundle != null) {
            result = bundle.containsKey("com.draviria.remode.extra.COMMAND_ID");
            if (result) {
                int command = bundle.getInt("com.draviria.remode.extra.COMMAND_ID");
                // Accepts ordinals 0 to 34 of the 35 constants; ordinal 34, TV_COMMAND_CHANNEL,
                // also needs the data key.
                result = command >= 0 && command < TvCommand.values().length;
                if (result && TvCommand.TV_COMMAND_CHANNEL.ordinal() == command) {
                    result = bundle.containsKey("com.draviria.remode.extra.COMMAND_DATA");
                }

            }
        }
        return result;
    }
}
