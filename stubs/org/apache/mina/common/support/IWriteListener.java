// Small stand-in for an interface that the patched MINA library added (not in mina-core 1.0.10),
// written from its implementor in this project (RTPWriteListener): told of a session's write requests
// as they are queued, written (partly) and completed.
package org.apache.mina.common.support;

import org.apache.mina.common.IoFilter;

public interface IWriteListener
{

}
