// Stand-in for the platform API (kd.bos): not the real platform.
package kd.bos.metadata.form;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.form.control.HtmlAp;
import standin.Meta;

/** A form's metadata: its control items. */
public class FormMetadata {
    private final List<ControlAp<?>> items = new ArrayList<>();

    public List<ControlAp<?>> getItems() {
        return items;
    }

    /** The metadata of a form: an "html:<file>" control carries that file's content. */
    public static FormMetadata load(String formId) {
        FormMetadata meta = new FormMetadata();
        Meta.controls(formId).forEach((key, kind) -> {
            ControlAp<?> item = new ControlAp<>();
            if (kind.startsWith("html:")) {
                HtmlAp html = new HtmlAp();
                try (InputStream in = Meta.class.getResourceAsStream("/metadata/" + kind.substring(5))) {
                    html.setHtmlContent(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                } catch (IOException e) {
                    throw new IllegalStateException(kind, e);
                }
                item = html;
            }
            item.setKey(key);
            meta.getItems().add(item);
        });
        return meta;
    }
}
