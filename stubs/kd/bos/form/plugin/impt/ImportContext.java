// Stand-in of the hosting platform: the context of an import: the entity rows go into and the option
// the import was started with.
package kd.bos.form.plugin.impt;

import java.util.Map;

public class ImportContext {
    private final String entity;
    private final Map<String, Object> option;

    public ImportContext(String entity, Map<String, Object> option) {
        this.entity = entity;
        this.option = option;
    }

    public String getEntity() {
        return entity;
    }

    public Map<String, Object> getOption() {
        return option;
    }
}
