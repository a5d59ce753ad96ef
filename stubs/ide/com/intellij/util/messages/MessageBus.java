// Stand-in for IntelliJ IDEA: a project's message bus; a topic is named by its listener interface.
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageBus {
    private final Map<Class<?>, List<Object>> subscribers = new ConcurrentHashMap<>();

    /** The bus lives as long as its project, so the connection needs no parent to end it. */
    public MessageBus connect(Disposable parentDisposable) {
        return this;
    }

    public <L> void subscribe(Class<L> topic, L handler) {
        subscribers.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>()).add(handler);
    }

    public <L> List<L> subscribers(Class<L> topic) {
        return subscribers.getOrDefault(topic, List.of()).stream().map(topic::cast).toList();
    }
}
