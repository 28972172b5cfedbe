// Stand-in for the platform API (kd.bos): not the real platform.
package kd.bos.metadata.dao;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.HtmlAp;
import standin.Meta;

/** Reads form metadata; here a form's id is its number. */
public class MetadataDao {
    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    /** The form's controls: an "html:<file>" control carries that file's content. */
    public static FormMetadata readRuntimeMeta(String id, MetaCategory category) {
        FormMetadata meta = new FormMetadata();
        Meta.controls(id).forEach((key, kind) -> {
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
