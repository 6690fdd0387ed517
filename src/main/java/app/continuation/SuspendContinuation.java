package app.continuation;

import x1.P_2;

public final class SuspendContinuation extends g1.ContinuationImpl {
    public StateHolder state;
    public Object savedState;
    public ResultCallback callback;
    public P_2 context;
    public int label;
    public Object result;
    public final StateMachine machine;
    public StateMachine delegate;

    public SuspendContinuation(StateMachine stateFlow, g1.ContinuationImpl completion) {
        super(completion);
        this.machine = stateFlow;
    }

    // Flags the resumption and re-enters the suspended call.
    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Sets the sign bit to mark a resumption; the lower bits still hold the step.
        this.label |= Integer.MIN_VALUE;
        // run returns COROUTINE_SUSPENDED, or its value when it completes without suspending.
        return this.machine.run(null, this);
    }
}
