/*
 * Outcomes a line result can carry, serialized by constant name.
 */
package cucumber.pro.publisher;

public enum Status {
    passed,
    undefined,
    pending,
    skipped,
    failed
}
