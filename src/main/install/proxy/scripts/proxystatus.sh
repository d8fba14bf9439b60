# 输出代理服务是否在运行：由 pid 判断（已结束、未被回收的进程不算运行）
P=/data/data/com.mirinex.proxycontrols/proxy
if [ -f $P/run/proxyd.pid ] && grep -q '^State:[[:space:]]*[^Z]' /proc/$(cat $P/run/proxyd.pid)/status 2>/dev/null; then
    echo "代理服务：运行中（pid $(cat $P/run/proxyd.pid)）"
else
    echo "代理服务：未运行"
fi
