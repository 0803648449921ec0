/*
 * Kinds of IR transmitter the app can target, each carrying string resource ids for its name and
 * description. ANY uses its name resource as its description too.
 */
package com.draviria.remode.config;

import com.draviria.R;

public enum IrType {
    ANY(R.string.ir_type_any, R.string.ir_type_any),
    INTERNAL(R.string.ir_type_internal, R.string.ir_type_internal_desc),
    EXTERNAL_ANYMOTE(R.string.ir_type_anymote, R.string.ir_type_anymote_desc),
    EXTERNAL_ZMOTE(R.string.ir_type_zmote, R.string.ir_type_zmote_desc);

    private int nameRes;
    private int descriptionRes;

    private IrType(int nameRes, int description) {
        this.nameRes = nameRes;
        this.descriptionRes = description;
    }

    public int getNameRes() {
        return this.nameRes;
    }

    public int getDescriptionRes() {
        return this.descriptionRes;
    }

}
