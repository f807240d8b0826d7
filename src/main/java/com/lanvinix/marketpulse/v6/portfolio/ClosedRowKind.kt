package com.lanvinix.marketpulse.v6.portfolio

/** Where a closed-section row sits in its position's lifecycle. */
enum class ClosedRowKind {
    /** An exit of a position that is still open. */
    OpenPartial,
    /** The exit that closed the whole position. */
    PositionExit,
    /** A split step of a closed position. */
    ClosedStep,
    /** An invalidated deal. */
    Invalidated,
}
