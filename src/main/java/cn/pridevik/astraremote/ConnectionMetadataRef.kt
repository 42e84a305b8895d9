/*
 * Returns a bound reference to the repository's connectionMetadata, so each invocation reads it
 * again.
 */
package cn.pridevik.astraremote

internal fun connectionMetadataRef(repository: RemoteRepository): () -> HostConnectionMetadata =
    repository::connectionMetadata
