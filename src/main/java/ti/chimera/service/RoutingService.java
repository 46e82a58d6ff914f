/*
 * Defines the abstract base for services that route events: it maps primitive and event-handler
 * names to ids and hands out RoutingContext objects for a chosen delivery mode. The static
 * initializer registers script-function transformers, so a script function passed where a
 * WaitForEventHandler, EventHandler or PrimHandler is expected becomes a Java adapter that calls
 * the function with the event converted to a script object. RoutingContext declares the send, wait
 * and handler-registration calls that subclasses implement, plus final primitive-only helpers
 * built on top of them. Handlers and waits are filtered by Constraint trees built with and, or and
 * not over leaf tests, and a Visitor can walk those trees.
 */
package ti.chimera.service;

import oscript.data.JavaBridge;
import oscript.data.Value;

import ti.chimera.Service;
import ti.chimera.esf.event.Event;
import ti.chimera.esf.event.Primitive;
import ti.exceptions.ProgrammingErrorException;
import ti.series.Series;

/**
 * Super-class for Chimera Services that route events.
 * <p>
 * The RoutingService class also acts as a factory for the {@link RoutingContext} class.
 * </p>
 */
public abstract class RoutingService extends Service {
    
    static {        
        // The static block runs once, when the class is initialized, so these conversions are in
        // place before any subclass instance exists. The first adapter turns a script function
        // into a WaitForEventHandler whose boolean result is whatever the function returns.
        JavaBridge.registerFunctionTransformer(
                new JavaBridge.FunctionTransformer(
                        RoutingContext.WaitForEventHandler.class) {
                    public Object transform(final Value fxn) {
                        return new RoutingContext.WaitForEventHandler() {
                            public boolean handleEvent(Event evt) {
                                // The event is converted and passed as the function's only
                                // argument.
                                Value val = fxn.callAsFunction(new Value[] { JavaBridge.convertToScriptObject(evt) });
                                
                                // A null result is rejected with an exception instead of being
                                // read as false, so a handler that returns nothing fails at once.
                                if (val == null) {
                                    throw new ProgrammingErrorException("handler must return a boolean");
                                }
                                
                                // Any other returned value is cast to boolean by the script
                                // runtime.
                                return val.castToBoolean();
                            }
                            
                            // Printing the adapter prints the script function, which keeps
                            // diagnostics readable.
                            public String toString() {
                                return fxn.toString();
                            }
                        };
                    }
                });

        // Script functions used as plain event handlers are wrapped in ScriptEventHandler, whose
        // equality follows the wrapped function, so converting the same function again can match
        // the earlier wrapper when it is removed.
        JavaBridge.registerFunctionTransformer(
                new JavaBridge.FunctionTransformer(
                        RoutingContext.EventHandler.class) {
                    public Object transform(Value fxn) {
                        return new RoutingContext.ScriptEventHandler(fxn);
                    }
                });

        // Script functions used as primitive handlers are wrapped the same way, in
        // ScriptPrimHandler.
        JavaBridge.registerFunctionTransformer(
                new JavaBridge.FunctionTransformer(
                        RoutingContext.PrimHandler.class) {
                    public Object transform(Value fxn) {
                        return new RoutingContext.ScriptPrimHandler(fxn);
                    }
                });
    }
    
    /**
     * Constant used to indicate that a routingcontext will ONLY
     * be receiving unhandled events.
     */
    public static RoutingContext.RoutingContextMode RCTX_MODE_UNHANDLED 
        = new RoutingContext.RoutingContextMode("unhandled");
    
    /**
     * Constant used to indicate that a routingcontext will
     * receive all traffic, even if what was received was
     * already handled.
     */
    public static RoutingContext.RoutingContextMode RCTX_MODE_EVERYTHING
        = new RoutingContext.RoutingContextMode("everything");
        
    /**
     * The name is passed unchanged to the Service base.
     */
    public RoutingService(String name) {
        super(name);
    }

    /**
     * Returns the primitive type id of a given primitive name.
     * 
     * If you know the implementor of Primitive you
     * will use at compile time, you should retrieve
     * the id at compile time, and use that id in the handler.
     * 
     * @param primName the name of the primitive to get the type id for.
     */
    public abstract long getPrimId(String primName);

    /**
     * returns an array of all registered primitive names.
     */
    public abstract String[] getPrimNames();
    
    /**
     * returns an array of all registered event handler names.
     */
    public abstract String[] getEhNames();
    
    /**
     * Converts a handler name to the integer id that the source and destination constraints
     * compare against; ehIdToName maps such an id back to a name.
     */
    public abstract int getEhId(String ehName);
    public abstract String ehIdToName(int ehId);
    
    /**
     * Returns information about the series the service is 
     * registered with.
     */
    public abstract Series getSeries();
    
    /**
     * returns the default routing context.
     */
    public RoutingContext getRoutingContext() {
        // The no-argument form uses the unhandled mode, so the default context receives only
        // events that were not already handled.
        return getRoutingContext(RCTX_MODE_UNHANDLED);
    }
    
    /**
     * returns a RCTX that can receive events in a specific mode.
     * 
     * @param mode the mode of the routing context.
     */
    public abstract RoutingContext getRoutingContext(RoutingContext.RoutingContextMode mode);
    
    /**
     * Subclasses supply sending, waiting, handler registration and disposal; the final methods
     * below add primitive-only variants on top of these abstract calls.
     */
    public abstract static class RoutingContext {
        public abstract Constraint noHistory();
        public abstract Constraint getConstraint();
        
        public abstract void setConstraint(Constraint constraint);
        public abstract void sendEvent(Event evt);
        public abstract Event sendAndWaitForEvent(Event evt, Constraint c) throws InterruptedException;
        public abstract void sendAndWaitForEvent(Event evt, WaitForEventHandler eh, Constraint c)
            throws InterruptedException;
        
        public abstract void addEventHandler(EventHandler eh, Constraint constraint);
        public abstract void removeEventHandler(EventHandler eh);
        
        /**
         * A Primitive is an Event, so sending one needs no extra filtering.
         */
        public final void sendPrim(Primitive prim)
        {
            sendEvent(prim);
        }
        
        public final Primitive sendAndWaitForPrim(Primitive prim, Constraint c) 
            throws InterruptedException {
            // The caller's constraint is narrowed to Primitive events before waiting, which is
            // what the cast depends on; a null c waits for any primitive.
            return (Primitive)sendAndWaitForEvent(prim, getPrimConstraint(c));
        }
        
        public final void sendAndWaitForPrim(Primitive prim, WaitForEventHandler eh, Constraint c)
            throws InterruptedException {
            // Same narrowing as the blocking form, but each candidate event is given to eh.
            sendAndWaitForEvent(prim, eh, getPrimConstraint(c));
        }
        
        public final void addPrimHandler(PrimHandler handler, Constraint constraint) {
            // The handler is wrapped, and its constraint is narrowed to primitives, so the cast
            // inside PrimEventHandler.handleEvent only ever sees Primitive events.
            addEventHandler(new PrimEventHandler(handler), getPrimConstraint(constraint));
        }
        
        public final void removePrimHandler(PrimHandler handler) {
            // A fresh wrapper is built here. It matches the registered one only because
            // PrimEventHandler equality follows the wrapped handler, so the caller must pass the
            // same handler, or an equal one, that it added.
            removeEventHandler(new PrimEventHandler(handler));
        }

        public abstract void dispose();
        
        //--------------------------------------------------
        // Constraint creation
        //--------------------------------------------------
        
        private Constraint getPrimConstraint(Constraint constraint) {
            // Example: a null constraint gives type(Primitive); a constraint c gives
            // and(type(Primitive), c). Because null is never passed to and, its argument checks
            // never fire here.
            Constraint pc = type(Primitive.class);
            if (constraint != null) {
                // The type test is the left operand, so AndConstraint's short-circuit means c is
                // only evaluated on primitives.
                pc = and(pc, constraint);
            }
            return pc;
        }
        
        /**
         * Null operands are rejected at once with an IllegalArgumentException named after the
         * argument, rather than failing later inside pass.
         */
        public Constraint and(Constraint a, Constraint b) {
            if (a == null) {
                throw new IllegalArgumentException("a");
            }
            else if (b == null) {
                throw new IllegalArgumentException("b");
            }
            
            return new AndConstraint(a,b);
        }
        
        /**
         * Same null checks as and; the result passes if either operand passes.
         */
        public Constraint or(Constraint a, Constraint b) {
            if (a == null) {
                throw new IllegalArgumentException("a");
            }
            else if (b == null) {
                throw new IllegalArgumentException("b");
            }
                        
            return new OrConstraint(a,b);
        }

        /**
         * The result passes exactly when a fails.
         */
        public Constraint not(Constraint a) {
            if (a == null) {
                throw new IllegalArgumentException("a");
            }
            
            return new NotConstraint(a);
        }
        
        /**
         * Builds a leaf that passes events whose runtime class is type or a subclass of it.
         */
        public Constraint type(Class type) {
            return new TypeConstraint(type);
        }

        /**
         * Builds a leaf matching a primitive's source handler id, as returned by getEhId.
         */
        public Constraint source(int srcEhId) {
            return new SourceEhConstraint(srcEhId);
        }

        public Constraint destination(int dstEhId) {
            return new DestinationEhConstraint(dstEhId);
        }
        
        public Constraint interfaceId(int ifEhId) {
            return new InterfaceIdConstraint(ifEhId);
        }
        
        /**
         * Unlike the three handler-id leaves, this one tests any event, not just primitives.
         */
        public Constraint nodeId(int nodeId) {
            return new NodeIdConstraint(nodeId);
        }
        
        /**
         * pass is the filter predicate. accept performs double dispatch: each concrete class calls
         * the visit overload for its own type, so a Visitor can handle every node kind without
         * instanceof checks.
         */
        public abstract static class Constraint {
            public abstract boolean pass(Event evt);
            public abstract void accept(Visitor visitor,Object arg);
        }
        
        /**
         * Holds the id shared by the source, destination and interface leaves, each of which
         * compares a different Primitive field against it.
         */
        private abstract static class EhConstraint extends Constraint {
            int ehId;
            
            public EhConstraint(int ehId) {
                this.ehId = ehId;
            }
            
            public int getEHId() {
                return ehId;
            }
        }
        
        /**
         * Exposes the operands of composite nodes so traversal code can recurse without knowing
         * the operator.
         */
        private abstract static class LogicalConstraint extends Constraint {
            public abstract Constraint[] getConstraints();
        }

        public static class SourceEhConstraint extends EhConstraint {
            public SourceEhConstraint(int srcEhId) {
                super(srcEhId);
            }
            
            /**
             * Non-primitives never pass. For example, not(source(3)) therefore passes every
             * non-primitive event, as well as primitives whose source id is not 3.
             */
            public boolean pass(Event evt) {
                return (evt instanceof Primitive)
                    && ((Primitive)evt).getSourceEhId() == getEHId();
            }
            
            public void accept(Visitor visitor,Object arg) {
                visitor.visit(this,arg);
            }
        }
    
        public static class DestinationEhConstraint extends EhConstraint {
            public DestinationEhConstraint(int dstEhId) {
                super(dstEhId);
            }
            
            public boolean pass(Event evt) {
                return (evt instanceof Primitive)
                    && ((Primitive)evt).getDestinationEhId() == getEHId();
            }
            
            public void accept(Visitor visitor,Object arg) {
                visitor.visit(this,arg);
            }
        }
    
        public static class InterfaceIdConstraint extends EhConstraint {
            public InterfaceIdConstraint(int ifEhId) {
                super(ifEhId);
            }
            
            public boolean pass(Event evt) {
                // Compares the primitive's interface number with the stored id.
                return (evt instanceof Primitive)
                    && ((Primitive)evt).getIfNum() == getEHId();
            }
            
            public void accept(Visitor visitor,Object arg) {
                visitor.visit(this,arg);
            }
        }
        
        public static class TypeConstraint extends Constraint {
            Class type;
            
            public TypeConstraint(Class type) {
                this.type = type;
            }

            public boolean pass(Event evt) {
                // isAssignableFrom lets subclasses through. For example, type(Primitive.class)
                // passes a Primitive subclass instance, and type(Event.class) passes every event.
                return type.isAssignableFrom(evt.getClass());
            }
            
            public Class getEventType() {
                return type;
            }

            public void accept(Visitor visitor,Object arg) {
                visitor.visit(this,arg);
            }
        }
        
        public static class NodeIdConstraint extends Constraint {
            private int nodeId;
            
            public NodeIdConstraint(int nodeId) {
                this.nodeId = nodeId;
            }
            
            public boolean pass(Event evt) {
                // Compares the event's source node id; every Event has one, so no type check is
                // needed.
                return evt.getSourceNodeId() == nodeId;
            }
            
            public void accept(Visitor visitor,Object arg) {
                visitor.visit(this,arg);
            }
        }
        
        public static class AndConstraint extends LogicalConstraint {
            Constraint a;
            Constraint b;
            
            public AndConstraint(Constraint a,Constraint b) {
                this.a = a;
                this.b = b;
            }
            
            public boolean pass(Event evt) {
                // Short-circuit: b is not evaluated once a fails.
                return a.pass(evt) && b.pass(evt);
            }
            
            public void accept(Visitor visitor,Object arg) {
                visitor.visit(this,arg);
            }
            
            /**
             * A new array, in a, b order, is built on each call, so callers may change it without
             * affecting the node.
             */
            public Constraint[] getConstraints() {
                return new Constraint[] {a, b};
            }
        }
        
        public static class OrConstraint extends LogicalConstraint {
            Constraint a;
            Constraint b;
            
            public OrConstraint(Constraint a,Constraint b) {
                this.a = a;
                this.b = b;
            }
            
            public boolean pass(Event evt) {
                // Short-circuit: b is evaluated only when a fails.
                return a.pass(evt) || b.pass(evt);
            }
            
            public void accept(Visitor visitor,Object arg) {
                visitor.visit(this,arg);
            }
            
            public Constraint[] getConstraints() {
                return new Constraint[] {a, b};
            }
        }

        public static class NotConstraint extends LogicalConstraint {
            Constraint a;
            
            public NotConstraint(Constraint a) {
                this.a = a;
            }
            
            public boolean pass(Event evt) {
                return !a.pass(evt);
            }
            
            public void accept(Visitor visitor,Object arg) {
                visitor.visit(this,arg);
            }

            /**
             * A single-element array, since negation has one operand.
             */
            public Constraint[] getConstraints() {
                return new Constraint[] {a};
            }
        }
        
        /**
         * Has one overload per concrete constraint class. A new constraint type needs both a new
         * overload here and its own accept override, because each accept picks its overload from
         * its own static type.
         */
        public abstract static class Visitor {
            public abstract void visit(SourceEhConstraint constraint,Object arg);
            public abstract void visit(DestinationEhConstraint constraint,Object arg);
            public abstract void visit(InterfaceIdConstraint constraint,Object arg);
            public abstract void visit(TypeConstraint constraint,Object arg);
            public abstract void visit(NodeIdConstraint constraint,Object arg);
            public abstract void visit(AndConstraint constraint,Object arg);
            public abstract void visit(OrConstraint constraint,Object arg);
            public abstract void visit(NotConstraint constraint,Object arg);
        }
        
        //--------------------------------------------------
        // Event Handling
        //--------------------------------------------------
        
        public abstract static class PrimHandler {
            public abstract void handlePrim(Primitive prim);
        }

        /**
         * Adapts a PrimHandler to the EventHandler interface so the abstract registration calls
         * can store it.
         */
        private static class PrimEventHandler extends EventHandler {
            private PrimHandler handler;
            
            PrimEventHandler(PrimHandler handler) {
                this.handler = handler;
            }
            
            public void handleEvent(Event evt) {
                // The cast relies on addPrimHandler having added the Primitive type constraint.
                handler.handlePrim((Primitive)evt);
            }
            
            /**
             * hashCode and equals both follow the wrapped handler, so two wrappers of equal
             * handlers are equal and hash alike, which removePrimHandler relies on.
             */
            public int hashCode()
            {
                return handler.hashCode();
            }
            
            public boolean equals(Object obj) {
                return ((obj instanceof PrimEventHandler)
                    && ((PrimEventHandler)obj).handler.equals(handler));
            }
        }

        private static class ScriptPrimHandler extends PrimHandler
        {
            Value fxn;

            ScriptPrimHandler(Value fxn)
            {
                this.fxn = fxn;
            }
            
            public void handlePrim(Primitive evt)
            {
                // The script function's return value is ignored, unlike in the wait adapter.
                fxn.callAsFunction(new Value[] { JavaBridge.convertToScriptObject(evt) });
            }
            
            public int hashCode()
            {
                // Equality and hashing follow the wrapped script function, so handlers made from
                // the same function value are interchangeable.
                return fxn.hashCode();
            }
            
            public boolean equals(Object obj)
            {
                return ((obj instanceof ScriptPrimHandler)
                        && fxn.equals(((ScriptPrimHandler)obj).fxn));
            }
            
            public String toString() 
            {
                return fxn.toString();
            }
        }

        /**
         * Unlike EventHandler, this handler returns a boolean for each event it is given during a
         * sendAndWaitForEvent call.
         */
        public abstract static class WaitForEventHandler {
            public abstract boolean handleEvent(Event evt);
        }

        public abstract static class EventHandler {
            public abstract void handleEvent(Event evt);
        }
        
        private static class ScriptEventHandler extends EventHandler
        {
            Value fxn;

            ScriptEventHandler(Value fxn)
            {
                this.fxn = fxn;
            }
            
            public void handleEvent(Event evt)
            {
                // The event is converted to a script object and passed as the only argument; any
                // result is ignored.
                fxn.callAsFunction(new Value[] { JavaBridge.convertToScriptObject(evt) });
            }
            
            public int hashCode()
            {
                return fxn.hashCode();
            }
            
            public boolean equals(Object obj)
            {
                return ((obj instanceof ScriptEventHandler)
                        && fxn.equals(((ScriptEventHandler)obj).fxn));
            }
            
            public String toString() 
            {
                return fxn.toString();
            }
        }

        /**
         * Modes can only be created inside this package, since the constructor is package-private;
         * toString returns the name given at construction, such as unhandled or everything for the
         * two constants above.
         */
        public static final class RoutingContextMode {
            private String name;
            
            RoutingContextMode(String name) {
                this.name = name;
            }
            
            public String toString() {
                return name;
            }
        }
    }
}
