// Stand-in for the host's naming service (the JNDI provider an application server hands to
// 003, 008 and 012): an in-memory, hierarchical javax.naming.Context. A leading "java:" is a
// name part of its own, so "java:webmethods/jdbc/A" is java: / webmethods / jdbc / A.
package com.talrero.sc.stubs.naming;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;
import javax.naming.ContextNotEmptyException;

public class MemoryContext implements Context {

    private static final String JAVA = "java:";

    private final Map<String, Object> bindings = new LinkedHashMap<>();
    private final Hashtable<Object, Object> env;
    private final String path;

    public MemoryContext(Hashtable<?, ?> environment) {
        this(environment, "");
    }

    private MemoryContext(Hashtable<?, ?> environment, String path) {
        this.env = environment == null ? new Hashtable<>() : new Hashtable<>(environment);
        this.path = path;
    }

    /** Splits a name into its parts; a leading "java:" is one part. */
    static List<String> parse(String name) throws InvalidNameException {
        if (name == null) {
            throw new InvalidNameException("null name");
        }
        List<String> parts = new ArrayList<>();
        String rest = name;
        if (rest.startsWith(JAVA)) {
            parts.add(JAVA);
            rest = rest.substring(JAVA.length());
        }
        // Empty parts are dropped, so "a//b" and "a/b/" name the same binding as "a/b", unlike
        // CompositeName parsing, which keeps an empty component for each extra slash.
        for (String p : rest.split("/")) {
            if (!p.isEmpty()) {
                parts.add(p);
            }
        }
        return parts;
    }

    private static String text(Name name) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < name.size(); i++) {
            sb.append(i > 0 ? "/" : "").append(name.get(i));
        }
        return sb.toString();
    }

    /** The context holding the last part of the name; parts before it must be bound contexts. */
    private MemoryContext parent(List<String> parts, String name) throws NamingException {
        if (parts.isEmpty()) {
            throw new InvalidNameException("empty name");
        }
        MemoryContext ctx = this;
        for (String p : parts.subList(0, parts.size() - 1)) {
            Object o;
            synchronized (ctx.bindings) {
                o = ctx.bindings.get(p);
            }
            if (o == null) {
                throw new NameNotFoundException(name);
            }
            if (!(o instanceof MemoryContext)) {
                throw new NotContextException(name);
            }
            ctx = (MemoryContext) o;
        }
        return ctx;
    }

    private static String last(List<String> parts) {
        return parts.get(parts.size() - 1);
    }

    @Override
    public Object lookup(String name) throws NamingException {
        List<String> parts = parse(name);
        if (parts.isEmpty()) {
            // This returns this very context, where the Context contract asks for a new instance
            // whose environment can be changed on its own; here addToEnvironment on the result
            // changes this context too.
            return this;
        }
        MemoryContext ctx = parent(parts, name);
        synchronized (ctx.bindings) {
            Object o = ctx.bindings.get(last(parts));
            if (o == null && !ctx.bindings.containsKey(last(parts))) {
                throw new NameNotFoundException(name);
            }
            return o;
        }
    }

    @Override
    public void bind(String name, Object obj) throws NamingException {
        List<String> parts = parse(name);
        MemoryContext ctx = parent(parts, name);
        synchronized (ctx.bindings) {
            if (ctx.bindings.containsKey(last(parts))) {
                throw new NameAlreadyBoundException(name);
            }
            ctx.bindings.put(last(parts), obj);
        }
    }

    @Override
    public void rebind(String name, Object obj) throws NamingException {
        List<String> parts = parse(name);
        MemoryContext ctx = parent(parts, name);
        synchronized (ctx.bindings) {
            ctx.bindings.put(last(parts), obj);
        }
    }

    /** Removes the binding; an unbound last part is not an error (javax.naming contract). */
    @Override
    public void unbind(String name) throws NamingException {
        List<String> parts = parse(name);
        MemoryContext ctx = parent(parts, name);
        synchronized (ctx.bindings) {
            ctx.bindings.remove(last(parts));
        }
    }

    @Override
    public void rename(String oldName, String newName) throws NamingException {
        Object o = lookup(oldName);
        bind(newName, o);
        unbind(oldName);
    }

    @Override
    public Context createSubcontext(String name) throws NamingException {
        List<String> parts = parse(name);
        MemoryContext ctx = parent(parts, name);
        String childPath = ctx.path.isEmpty() || ctx.path.endsWith(JAVA) ? ctx.path + last(parts)
                                                                          : ctx.path + "/" + last(parts);
        MemoryContext child = new MemoryContext(env, childPath);
        synchronized (ctx.bindings) {
            if (ctx.bindings.containsKey(last(parts))) {
                throw new NameAlreadyBoundException(name);
            }
            ctx.bindings.put(last(parts), child);
        }
        return child;
    }

    @Override
    public void destroySubcontext(String name) throws NamingException {
        List<String> parts = parse(name);
        MemoryContext ctx = parent(parts, name);
        synchronized (ctx.bindings) {
            Object o = ctx.bindings.get(last(parts));
            if (o == null) {
                return;
            }
            if (!(o instanceof MemoryContext)) {
                throw new NotContextException(name);
            }
            if (!((MemoryContext) o).bindings.isEmpty()) {
                throw new ContextNotEmptyException(name);
            }
            ctx.bindings.remove(last(parts));
        }
    }

    private MemoryContext contextAt(String name) throws NamingException {
        Object o = lookup(name);
        if (!(o instanceof MemoryContext)) {
            throw new NotContextException(name);
        }
        return (MemoryContext) o;
    }

    @Override
    public NamingEnumeration<NameClassPair> list(String name) throws NamingException {
        List<NameClassPair> out = new ArrayList<>();
        for (Binding b : listBindings(name).list) {
            out.add(new NameClassPair(b.getName(), b.getClassName()));
        }
        return new ListEnumeration<>(out);
    }

    @Override
    public ListEnumeration<Binding> listBindings(String name) throws NamingException {
        MemoryContext ctx = contextAt(name);
        List<Binding> out = new ArrayList<>();
        synchronized (ctx.bindings) {
            for (Map.Entry<String, Object> e : ctx.bindings.entrySet()) {
                out.add(new Binding(e.getKey(), e.getValue()));
            }
        }
        return new ListEnumeration<>(out);
    }

    @Override
    public Object lookupLink(String name) throws NamingException {
        // Link references are never followed by lookup here, unlike the contract of
        // Context.lookup, so lookupLink gives just what lookup gives.
        return lookup(name);
    }

    @Override
    public NameParser getNameParser(String name) {
        // The name argument is ignored: every context hands out the same parser, built on parse,
        // whatever naming system the name points into.
        return n -> {
            CompositeName cn = new CompositeName();
            for (String p : parse(n)) {
                cn.add(p);
            }
            return cn;
        };
    }

    @Override
    public String composeName(String name, String prefix) {
        if (prefix == null || prefix.isEmpty()) {
            return name;
        }
        return prefix.endsWith(JAVA) || prefix.endsWith("/") ? prefix + name : prefix + "/" + name;
    }

    @Override
    public Object addToEnvironment(String propName, Object propVal) {
        return env.put(propName, propVal);
    }

    @Override
    public Object removeFromEnvironment(String propName) {
        return env.remove(propName);
    }

    @Override
    public Hashtable<?, ?> getEnvironment() {
        return new Hashtable<>(env);
    }

    /**
     * Closing releases nothing here, unlike the Context contract, and the context stays fully
     * usable afterwards.
     */
    @Override
    public void close() {
    }

    @Override
    public String getNameInNamespace() {
        return path;
    }

    // The Name forms take the same path as the String forms.
    @Override public Object lookup(Name name) throws NamingException { return lookup(text(name)); }
    @Override public void bind(Name name, Object obj) throws NamingException { bind(text(name), obj); }
    @Override public void rebind(Name name, Object obj) throws NamingException { rebind(text(name), obj); }
    @Override public void unbind(Name name) throws NamingException { unbind(text(name)); }
    @Override public void rename(Name o, Name n) throws NamingException { rename(text(o), text(n)); }
    @Override public NamingEnumeration<NameClassPair> list(Name name) throws NamingException { return list(text(name)); }
    @Override public NamingEnumeration<Binding> listBindings(Name name) throws NamingException { return listBindings(text(name)); }
    @Override public void destroySubcontext(Name name) throws NamingException { destroySubcontext(text(name)); }
    @Override public Context createSubcontext(Name name) throws NamingException { return createSubcontext(text(name)); }
    @Override public Object lookupLink(Name name) throws NamingException { return lookupLink(text(name)); }
    @Override public NameParser getNameParser(Name name) { return getNameParser(text(name)); }

    @Override
    public Name composeName(Name name, Name prefix) throws NamingException {
        return ((Name) prefix.clone()).addAll(name);
    }

    /** A NamingEnumeration over a snapshot list. */
    public static final class ListEnumeration<T> implements NamingEnumeration<T> {
        private final List<T> list;
        private final Iterator<T> it;

        ListEnumeration(List<T> list) {
            this.list = list;
            this.it = list.iterator();
        }

        @Override public boolean hasMore() { return it.hasNext(); }
        @Override public boolean hasMoreElements() { return it.hasNext(); }
        @Override public T nextElement() { return next(); }
        @Override public void close() { }

        @Override
        public T next() {
            if (!it.hasNext()) {
                throw new NoSuchElementException();
            }
            return it.next();
        }
    }
}
