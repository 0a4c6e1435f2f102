// Stand-in of the hosting platform: what a validator knows of its operation: the entity type.
package kd.bos.entity.validate;

import kd.bos.entity.MainEntityType;

public class ValidateContext {
    private final MainEntityType billEntityType;

    public ValidateContext(MainEntityType billEntityType) {
        this.billEntityType = billEntityType;
    }

    public MainEntityType getBillEntityType() {
        return billEntityType;
    }
}
