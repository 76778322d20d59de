/*
 * Declares a generic message exposing a typed payload and its headers.
 */
package org.springframework.messaging;

import valvadex.agent.api.weaving.SkipLoad;

@SkipLoad
public interface Message<T> {
    T getPayload();

    MessageHeaders getHeaders();
}
