// Small working replacement for a class of another application's library, which no registry serves:
// the codes of the calculation ranges that a cost parameter's restoreCalcRange lists.
package kd.macc.cad.common.enums;

public enum SysParamEnum {
    RESTORECALCRANGE_PURINBILL("purinbill"),
    RESTORECALCRANGE_TRANSDIRBILL("transdirbill");

    private final String value;

    SysParamEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
