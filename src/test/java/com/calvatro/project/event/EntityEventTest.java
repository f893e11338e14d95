package com.calvatro.project.event;

import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.event.EventListener;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class EntityEventTest {

    public static class Listener {
        final List<String> seen = new ArrayList<>();

        @EventListener
        public void on(EntityEvent event) {
            String entity = event.getEntity();
            seen.add(event.getTypeName() + ":" + entity);
        }
    }

    @Test
    public void listenersReceiveEntityAndType() {
        try (AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext(Listener.class)) {
            ctx.publishEvent(new EntityEvent("po-1", EventType.UPDATE));
            assertEquals("[UPDATE:po-1]", ctx.getBean(Listener.class).seen.toString());
        }
    }
}
