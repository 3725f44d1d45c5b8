/*
 * Combines StagedCopyable and DeepCopyable without adding any members.
 */
package sheet.core;

public interface StagedDeepCopyable extends StagedCopyable, DeepCopyable {

}
