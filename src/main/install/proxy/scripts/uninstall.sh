# 卸载：结束代理服务，移除开机自启脚本和整个代理环境
P=/data/data/com.mirinex.proxycontrols/proxy
$P/scripts/proxystop.sh
mount -o remount,rw /dev/block/mtdblock3 /system
rm -f /system/etc/init.d/01proxy
rm -rf $P
