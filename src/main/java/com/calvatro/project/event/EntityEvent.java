/*
 * Spring application event that carries a changed entity as its source, together with an EventType
 * saying what kind of change it was.
 */
package com.calvatro.project.event;

import org.springframework.context.ApplicationEvent;

public class EntityEvent extends ApplicationEvent {

    private static final long serialVersionUID = -367991062288888610L;

    private EventType type;

    public EntityEvent(Object po, EventType type) {
        super(po);
        this.type = type;
    }

    /**
     * The cast is unchecked, so asking for the wrong T fails with a ClassCastException at the
     * caller's assignment.
     */
    @SuppressWarnings("unchecked")
    public <T> T getEntity() {
        return (T) super.getSource();
    }


    public EventType getType() {
        return type;
    }

    /**
     * Gives the constant's name, such as "UPDATE"; throws NullPointerException if the event was
     * built with a null type.
     */
    public String getTypeName() {
        return getType().name();
    }
}
