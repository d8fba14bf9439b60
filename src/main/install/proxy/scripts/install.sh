# 安装：准备代理环境所用的目录和权限
P=/data/data/com.mirinex.proxycontrols/proxy
mkdir -p $P/run
chmod 755 $P/bin/proxyd $P/scripts/*.sh
