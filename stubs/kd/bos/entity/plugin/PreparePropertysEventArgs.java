// Stand-in of the hosting platform: the fields a plugin asks to be loaded; records here are always
// loaded whole, so the list is only collected.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class PreparePropertysEventArgs {
    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
