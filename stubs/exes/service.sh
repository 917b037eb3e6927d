#!/bin/sh
# Stand-in for the vendors' service programs (iWinNac, Morpho, Mantra), called by the wrappers
# exes/MODULE/bin/ACTION.exe with their own path. install marks the module installed (a file under
# $HOME), refresh fails while it is not installed, uninstall removes the mark and fails without one.
module=$(basename "$(dirname "$(dirname "$1")")")
action=$(basename "$1" .exe)
mark="$HOME/.dormeza-stub-services/$module"
case "$action" in
    install) mkdir -p "$(dirname "$mark")" && touch "$mark" ;;
    refresh) [ -f "$mark" ] || { echo "$module is not installed." >&2; exit 1; } ;;
    uninstall) rm "$mark" 2>/dev/null || { echo "$module is not installed." >&2; exit 1; } ;;
    *) exit 1 ;;
esac
