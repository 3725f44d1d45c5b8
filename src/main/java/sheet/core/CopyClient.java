/*
 * Deep-copyable type that builds a client-specific destination copy and names its borrowing
 * client.
 */
package sheet.core;

public interface CopyClient extends DeepCopyable {
    DstCopyable2 makeDstCopyForClient(DstCopyable2 baseDst, CopyContext cc);    
    DstCopyable2 getBorrowingClient();
}
