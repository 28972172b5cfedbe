// Stand-in for the platform API (kd.bos): not the real platform.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME, BIZ
}
