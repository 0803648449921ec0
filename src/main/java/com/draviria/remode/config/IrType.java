package com.draviria.remode.config;

import com.draviria.AppResources;

public enum IrType {
    ANY(AppResources.DeviceStates.ir_type_any, AppResources.DeviceStates.ir_type_any),
    INTERNAL(AppResources.DeviceStates.ir_type_internal, AppResources.DeviceStates.ir_type_internal_desc),
    EXTERNAL_ANYMOTE(AppResources.DeviceStates.ir_type_anymote, AppResources.DeviceStates.ir_type_anymote_desc),
    EXTERNAL_ZMOTE(AppResources.DeviceStates.ir_type_zmote, AppResources.DeviceStates.ir_type_zmote_desc);

    private int code;
    private int descriptionRes;

    private IrType(int code, int description) {
        this.code = code;
        this.descriptionRes = description;
    }

    public int getCode() {
        return this.code;
    }

    public int getDescriptionRes() {
        return this.descriptionRes;
    }

}
