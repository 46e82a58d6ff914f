/*
 * Marks ti.th primitives as ESF event primitives, adding no members.
 */
package ti.th.prim;

public interface Primitive extends ti.chimera.esf.event.Primitive {
}
