/*
 * Base for numeric aggregates fed through init, enumerate and finish.
 */
package formula;

abstract class StatAccumulator {
    abstract void init();
    abstract void enumerate(double val);
    abstract void finish(Operand in);
}
