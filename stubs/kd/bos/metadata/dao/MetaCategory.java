// Stand-in for the platform API (kd.bos): not the real platform.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form
}
