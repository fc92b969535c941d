# Turns an AAR's R.txt ("int id name 0x7f..." lines) into the library's R class, which the AAR does not ship.
# Read after the app's R.java: a library attribute that the app's res/values declares gets the app's id,
# in R.attr and in each styleable array that holds it; the others stay as R.txt gives them.
FNR == NR {
    if ($0 ~ /class attr /) inattr = 1
    else if ($0 ~ /^ *}/) inattr = 0
    else if (inattr && split($5, kv, /[=;]/) >= 2) ours[kv[1]] = kv[2]
    next
}
BEGIN { print "package androidx.constraintlayout.widget;\npublic final class R {" }
{
    c = $2
    if (!(c in seen)) { seen[c] = 1; order[++n] = c }
    v = $4
    for (i = 5; i <= NF; i++) v = v " " $i
    if (c == "attr" && ($3 in ours)) v = ours[$3]
    if (c == "styleable" && $1 == "int") index_of[$3] = v
    line[++m] = $1 SUBSEP c SUBSEP $3 SUBSEP v
}
END {
    for (k = 1; k <= m; k++) {
        split(line[k], f, SUBSEP)
        v = f[4]
        if (f[1] == "int[]") {
            cnt = split(substr(v, 3, length(v) - 4), ids, /, /)
            for (a in ours) if ((f[3] "_" a) in index_of) ids[index_of[f[3] "_" a] + 1] = ours[a]
            v = "{ "
            for (i = 1; i <= cnt; i++) v = v (i > 1 ? ", " : "") ids[i]
            v = v " }"
        }
        body[f[2]] = body[f[2]] "public static final " f[1] " " f[3] " = " v ";\n"
    }
    for (i = 1; i <= n; i++) print "public static final class " order[i] " {\n" body[order[i]] "}"
    print "}"
}
